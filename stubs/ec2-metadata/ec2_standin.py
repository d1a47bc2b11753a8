#!/usr/bin/env python3
"""Stand-in for the EC2 instance metadata service and the EC2 DescribeTags call, for tests and local
runs of the Lanrarix web service in cloud mode (it is not AWS code and not a full emulation).

It serves, on one loopback port, only what ServerProperties and the AWS SDK's region lookup read:
  PUT  /latest/api/token                          a session token (IMDSv2)
  GET  /latest/meta-data/instance-id/             the instance id
  GET  /latest/meta-data/public-hostname/         the public host name
  GET  /latest/meta-data/public-ipv4/             the public IPv4 address
  GET  /latest/dynamic/instance-identity/document JSON with the region and availability zone
  POST /  Action=DescribeTags                     the instance's tags (filter resource-id), EC2 XML
The values come from its settings file (key=value lines, default: ec2-standin.properties next to
this script; first argument overrides): port, instance-id, public-hostname, public-ipv4, region,
and tag.<Key>=<Value> for each tag.

Point the service at it with aws.ec2.metadata.endpoint=http://127.0.0.1:<port> and
aws.ec2.endpoint=http://127.0.0.1:<port>.
"""
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs
from xml.sax.saxutils import escape


def load_settings(path):
    settings = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith("#") and "=" in line:
                k, v = line.split("=", 1)
                settings[k.strip()] = v.strip()
    return settings


SETTINGS = load_settings(sys.argv[1] if len(sys.argv) > 1 else
                         os.path.join(os.path.dirname(os.path.abspath(__file__)), "ec2-standin.properties"))
TAGS = {k[4:]: v for k, v in SETTINGS.items() if k.startswith("tag.")}


def metadata(path):
    path = path.rstrip("/")
    if path.startswith("/latest/meta-data/"):
        return SETTINGS.get(path[len("/latest/meta-data/"):]), "text/plain"
    if path == "/latest/dynamic/instance-identity/document":
        region = SETTINGS["region"]
        return json.dumps({"instanceId": SETTINGS["instance-id"], "region": region,
                           "availabilityZone": region + "a", "privateIp": "127.0.0.1"}), "application/json"
    return None, None


def describe_tags(form):
    # Filter.N.Name / Filter.N.Value.M; only resource-id is looked at
    wanted = None
    for k, v in form.items():
        if k.startswith("Filter.") and k.endswith(".Name") and v[0] == "resource-id":
            prefix = k[:-len("Name")] + "Value."
            wanted = [vals[0] for key, vals in form.items() if key.startswith(prefix)]
    items = ""
    if wanted is None or SETTINGS["instance-id"] in wanted:
        for key, value in TAGS.items():
            items += ("<item><resourceId>%s</resourceId><resourceType>instance</resourceType>"
                      "<key>%s</key><value>%s</value></item>"
                      % (escape(SETTINGS["instance-id"]), escape(key), escape(value)))
    return ('<?xml version="1.0" encoding="UTF-8"?>\n'
            '<DescribeTagsResponse xmlns="http://ec2.amazonaws.com/doc/2016-11-15/">'
            "<requestId>%s</requestId><tagSet>%s</tagSet></DescribeTagsResponse>" % (uuid.uuid4(), items))


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, ctype="text/plain"):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_PUT(self):
        if self.path == "/latest/api/token":
            self.answer(200, "standin-token")
        else:
            self.answer(404, "Not Found")

    def do_GET(self):
        body, ctype = metadata(self.path)
        if body is None:
            self.answer(404, "Not Found")
        else:
            self.answer(200, body, ctype)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0"))
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        if form.get("Action", [""])[0] != "DescribeTags":
            self.answer(400, "<Response><Errors><Error><Code>InvalidAction</Code>"
                             "<Message>only DescribeTags</Message></Error></Errors></Response>", "text/xml")
        else:
            self.answer(200, describe_tags(form), "text/xml")

    def log_message(self, fmt, *args):
        sys.stderr.write("ec2-standin: " + (fmt % args) + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(SETTINGS.get("port", "4570"))), Handler).serve_forever()

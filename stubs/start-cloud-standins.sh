#!/bin/bash
# Starts the cloud stand-ins of the Lanrarix web service on loopback, for tests and local runs in
# cloud mode (stand-ins only, not part of the product):
#  - S3: npm s3rver 3.7.1 on 127.0.0.1:$S3_PORT (installed into $STANDIN_HOME on first use), with
#    the four buckets ServerProperties derives for region $REGION_ID
#    (com.lanrarix.$BUCKET_VERSION.$REGION_ID.$BUCKET_ENV.{templates,storage,capture,pickup}) and
#    the external bucket $EXTERNAL_BUCKET;
#  - EC2 instance metadata + DescribeTags: stubs/ec2-metadata/ec2_standin.py (port in its settings).
# Usage: stubs/start-cloud-standins.sh [start|stop]
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
STANDIN_HOME="${STANDIN_HOME:-/tmp/lanrarix-standins}"
S3_PORT="${S3_PORT:-4568}"
BUCKET_VERSION="${BUCKET_VERSION:-v1}"
REGION_ID="${REGION_ID:-a}"
BUCKET_ENV="${BUCKET_ENV:-local}"
EXTERNAL_BUCKET="${EXTERNAL_BUCKET:-lanrarix-external}"
EC2_SETTINGS="${EC2_SETTINGS:-$HERE/ec2-metadata/ec2-standin.properties}"
EC2_PORT="$(sed -n 's/^port=//p' "$EC2_SETTINGS")"

stop() {
  for p in s3rver ec2; do
    if [ -f "$STANDIN_HOME/$p.pid" ]; then
      kill "$(cat "$STANDIN_HOME/$p.pid")" 2>/dev/null || true
      rm -f "$STANDIN_HOME/$p.pid"
    fi
  done
}

wait_port() {
  for i in $(seq 1 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.2
  done
  echo "stand-in on port $1 did not start" >&2
  return 1
}

if [ "$1" = "stop" ]; then stop; exit 0; fi

stop
# each start begins with empty buckets
rm -rf "$STANDIN_HOME/s3data"
mkdir -p "$STANDIN_HOME/s3data"
if [ ! -x "$STANDIN_HOME/node_modules/.bin/s3rver" ]; then
  npm install --prefix "$STANDIN_HOME" --no-audit --no-fund s3rver@3.7.1 >/dev/null
fi

buckets=()
for s in templates storage capture pickup; do
  buckets+=(--configure-bucket "com.lanrarix.$BUCKET_VERSION.$REGION_ID.$BUCKET_ENV.$s")
done
buckets+=(--configure-bucket "$EXTERNAL_BUCKET")

nohup "$STANDIN_HOME/node_modules/.bin/s3rver" -d "$STANDIN_HOME/s3data" -a 127.0.0.1 -p "$S3_PORT" -s \
  --no-vhost-buckets "${buckets[@]}" >"$STANDIN_HOME/s3rver.log" 2>&1 &
echo $! >"$STANDIN_HOME/s3rver.pid"
nohup python3 "$HERE/ec2-metadata/ec2_standin.py" "$EC2_SETTINGS" >"$STANDIN_HOME/ec2.log" 2>&1 &
echo $! >"$STANDIN_HOME/ec2.pid"

wait_port "$S3_PORT"
wait_port "$EC2_PORT"
echo "S3 (s3rver) on http://127.0.0.1:$S3_PORT, EC2 metadata/API on http://127.0.0.1:$EC2_PORT"

package com.lanrarix.document.converter;

import com.lanrarix.Version;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * The purpose of this class is to determine whether communication is with
 * a truly local converter or a convincing facsimile.
 *
 */
public class RemoteConverterHandshakeRequest implements Serializable {

	final ChecksummedFile file;
	final String lanrarixVersion;

	public RemoteConverterHandshakeRequest(File flagFile) throws IOException {
		file = new ChecksummedFile(flagFile);
		lanrarixVersion = Version.getVersion();
	}

	public boolean equals(Object other) {
		return equalsExceptVersion(other) && 
			lanrarixVersion.equals(((RemoteConverterHandshakeRequest)other).lanrarixVersion);
	}

	public boolean equalsExceptVersion(Object other) {
		if( !(other instanceof RemoteConverterHandshakeRequest) ){
			return false;
		}
		RemoteConverterHandshakeRequest otherShaker= (RemoteConverterHandshakeRequest)other;
		return file.equals(otherShaker.file);
	}

}

/*
 * Reply to the handshake, carrying the remote converter's warnings, which the gateway logs one by
 * one, and whether the converter judged itself to be on the caller's host. equals compares both
 * fields, checking the warning arrays through Equivalence.
 */
package com.lanrarix.document.converter;

import com.lanrarix.util.Equivalence;

import java.io.IOException;
import java.io.Serializable;

public class RemoteConverterHandshakeResponse implements Serializable {

	final String[] warnings;
	final boolean isLocalToSameHost;
	
	public RemoteConverterHandshakeResponse(String[] warnings, boolean isLocal) throws IOException {
		this.warnings = warnings;
		this.isLocalToSameHost = isLocal;
	}

	public boolean equals(Object other) {
		if( !(other instanceof RemoteConverterHandshakeResponse) ){
			return false;
		}
		RemoteConverterHandshakeResponse otherShaker= (RemoteConverterHandshakeResponse)other;
		return Equivalence.equivalentStringArrays(warnings, otherShaker.warnings)
			&& isLocalToSameHost == otherShaker.isLocalToSameHost;
	}
}

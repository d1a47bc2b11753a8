/*
 * Contract for turning a numeric id into a public string id.
 */
package com.lanrarix.service.id;

public interface PublicIdSupplier {
	public String generatePublicId(final long id, final String shortPrefix);
}

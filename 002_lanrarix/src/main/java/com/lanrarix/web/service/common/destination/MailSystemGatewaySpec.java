/*
 * Pairs a gateway's properties with an integer ratio. Both are fixed at construction and exposed
 * only through getters.
 */
package com.lanrarix.web.service.common.destination;

public class MailSystemGatewaySpec {

	private final int ratio;
	private final MailSystemGatewayProperties props;


	public MailSystemGatewaySpec(final int ratio, final MailSystemGatewayProperties props) {
		this.ratio = ratio;
		this.props = props;
	}


	public int getRatio() {
		return ratio;
	}


	public MailSystemGatewayProperties getProps() {
		return props;
	}
	
}

/*
 * Holds signing settings: digest and signature method names, a PFX entry with its password, and a
 * certificate entry.
 */
package com.yh.scofd.agent.wrapper.model;

import com.yh.scofd.agent.wrapper.PackEntry;
import lombok.Getter;

import java.io.InputStream;

public class CA {

	/**
	 * Wraps both streams with PackEntry.wrap and delegates, so both forms store PackEntry fields.
	 */
	public CA(String digestMethod, String signMethod, InputStream pfx, String pfxPassword, InputStream certificate) {
		this(digestMethod, signMethod, PackEntry.wrap(pfx), pfxPassword, PackEntry.wrap(certificate));
	}

	public CA(String digestMethod, String signMethod, PackEntry pfx, String pfxPassword, PackEntry certificate) {
		super();
		this.digestMethod = digestMethod;
		this.signMethod = signMethod;
		this.pfx = pfx;
		this.pfxPassword = pfxPassword;
		this.certificate = certificate;
	}

	@Getter
	private String digestMethod;

	@Getter
	private String signMethod;

	@Getter
	private PackEntry pfx;

	@Getter
	private String pfxPassword;

	@Getter
	private PackEntry certificate;
}

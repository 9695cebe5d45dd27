/*
 * Selects pages either as an explicit list or as a start-to-end range with a scope; the fields of
 * the unused mode stay null.
 */
package com.yh.scofd.agent.wrapper.model;

import com.yh.scofd.agent.wrapper.Const;
import lombok.Getter;

public class ExtractPage {

	@Getter
	private Integer startPage;

	@Getter
	private Integer endPage;

	@Getter
	private Const.ExtractScope scope;

	@Getter
	private int[] customPage;

	public ExtractPage(int... customPage) {
		super();
		this.customPage = customPage;
	}

	public ExtractPage(int startPage, int endPage, Const.ExtractScope scope) {
		super();
		this.startPage = startPage;
		this.endPage = endPage;
		this.scope = scope;
	}
}

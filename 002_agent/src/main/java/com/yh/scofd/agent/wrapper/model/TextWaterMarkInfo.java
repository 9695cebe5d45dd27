/*
 * Pairs a text appearance with a position and printable/visible flags for a text watermark. Lombok
 * @Data generates the accessors, mutators, equals/hashCode and toString over these four fields.
 */
package com.yh.scofd.agent.wrapper.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class TextWaterMarkInfo {
	TextInfo textInfo;
	MarkPosition markPosition;
	/**
	 * Both flags start true, so the two-argument constructor yields a printable and visible
	 * watermark.
	 */
	boolean printable = true;
	boolean visible = true;
	
	public TextWaterMarkInfo(TextInfo textInfo, MarkPosition markPosition) {
		this.textInfo = textInfo;
		this.markPosition = markPosition;
	}
	
	public TextWaterMarkInfo(TextInfo textInfo, MarkPosition markPosition, boolean printable, boolean visible) {
		this.textInfo = textInfo;
		this.markPosition = markPosition;
		this.printable = printable;
		this.visible = visible;
	}
}

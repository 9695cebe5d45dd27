/*
 * Declares how archive inputs are supplied: a template file, plus cover, attachment and form data,
 * each tagged with a page ID.
 */
package com.yh.scofd.agent.wrapper.model;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ArchiveInfoImpl {
	
	void addTemplateFile(File templateFile);

    void addCoverData(int pageID, Map<String, String> coverData);

	void addAttachments(int pageID, String columnName, List<Attachment> attachments);

    void addFormData(int pageID, Map<String, String> formData);
		
}

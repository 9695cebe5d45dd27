/*
 * Checks over HTTP that the seeded abilities come back from the external ability endpoints both as
 * a flat list and as a tree with more than one top-level entry.
 */
package com.weldanex.process;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbilityListingTest extends ProcessTestBase {

    @Test
    void seededAbilitiesAreListedFlatAndAsATree() {
        // The flat list is searched as serialized text, so the check passes wherever OFD_TO_PDF
        // appears in the payload.
        JSONObject flat = JSON.parseObject(rest.getForObject("/api/process/external/abilities", String.class));
        assertEquals(200, flat.getIntValue("code"));
        assertTrue(flat.getJSONArray("data").toString().contains("OFD_TO_PDF"));

        JSONObject tree = JSON.parseObject(rest.getForObject("/api/process/external/abilities/tree", String.class));
        assertEquals(200, tree.getIntValue("code"));
        // More than one top-level entry is required, then ADD_TEXT_MARK must appear somewhere
        // below them.
        assertTrue(tree.getJSONArray("data").size() > 1);
        assertTrue(tree.getJSONArray("data").toString().contains("ADD_TEXT_MARK"));
    }
}

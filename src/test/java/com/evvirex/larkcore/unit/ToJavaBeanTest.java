/*
 * Checks that ToJavaBean.toJavaBean fills a bean through its setters from JSON. Objects inside a
 * list and a nested object are expected to arrive as the nested classes that match their keys. A
 * list of plain values is expected to stay as it is, and a JSON null is expected to leave the
 * field's default.
 */
package com.evvirex.larkcore.unit;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ToJavaBeanTest {
    public static class Site {
        private List<Object> mRegionList;
        private OwnerInfo mOwnerInfo;
        private List<Object> mTags;
        /**
         * The default lets the test see that a JSON null never reaches setName.
         */
        private String mName = "unset";

        public void setRegionList(List<Object> regionList) { mRegionList = regionList; }
        public void setOwnerInfo(OwnerInfo ownerInfo) { mOwnerInfo = ownerInfo; }
        public void setTags(List<Object> tags) { mTags = tags; }
        public void setName(String name) { mName = name; }

        public static class RegionList {
            private String mId;
            public void setId(String id) { mId = id; }
        }

        public static class OwnerInfo {
            private String mId;
            public void setId(String id) { mId = id; }
        }
    }

    @Test
    public void camelCaseNestedKeysPlainArraysAndNullsConvert() throws Exception {
        Site site = ToJavaBean.toJavaBean("{\"regionList\":[{\"id\":\"r1\"}],\"ownerInfo\":{\"id\":\"o1\"},"
                + "\"tags\":[\"a\",2],\"name\":null}", Site.class);
        assertEquals("r1", ((Site.RegionList) site.mRegionList.get(0)).mId);
        assertEquals("o1", site.mOwnerInfo.mId);
        // List equality compares each element in turn, so the 2 must come through as an Integer,
        // not as a Long or a string.
        assertEquals(Arrays.asList("a", 2), site.mTags);
        assertEquals("unset", site.mName);
    }
}

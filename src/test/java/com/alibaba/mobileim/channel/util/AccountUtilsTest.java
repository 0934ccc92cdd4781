/*
 * Checks AccountUtils' id string helpers with fixed inputs: prefix swaps, short ids, main
 * accounts, equality, site checks, and the message ids carried in sender ids.
 */
package com.alibaba.mobileim.channel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountUtilsTest {

    @Test
    public void idConversions() {
        // taobao and hupan ids are one account under two prefixes
        assertEquals("cnhhupanbob", AccountUtils.tbIdToHupanId("cntaobaobob"));
        assertEquals("cntaobaobob", AccountUtils.hupanIdToTbId("cnhhupanbob"));
        // An id with neither of the two swapped prefixes comes back unchanged in both directions.
        assertEquals("cnalichnbob", AccountUtils.tbIdToHupanId("cnalichnbob"));
        assertEquals("cnalichnbob", AccountUtils.hupanIdToTbId("cnalichnbob"));
        assertNull(AccountUtils.tbIdToHupanId(null));
        assertEquals("cnhhupan", AccountUtils.getHupanPrefix());
        assertEquals("cnhhupanbob", AccountUtils.addCnhHupanPrefix("bob"));
        // A cntaobao prefix is replaced rather than prefixed again, and an id already carrying
        // cnhhupan stays as it is.
        assertEquals("cnhhupanbob", AccountUtils.addCnhHupanPrefix("cntaobaobob"));
        assertEquals("cnhhupanbob", AccountUtils.addCnhHupanPrefix("cnhhupanbob"));

        // short ids and prefixes
        assertEquals("bob", AccountUtils.getShortUserID("cntaobaobob"));
        // Stripping the eight-character prefix leaves the non-ASCII rest intact; an id without a
        // known prefix is returned whole.
        assertEquals("\u65fa\u4fe1\u56e2\u961f", AccountUtils.getShortUserID("cnhhupan\u65fa\u4fe1\u56e2\u961f"));
        assertEquals("bob", AccountUtils.getShortUserID("bob"));
        assertEquals("cntaobao", AccountUtils.getPrefixFromUserId("cntaobaobob"));
        // An id without a known prefix yields null, not an empty string.
        assertNull(AccountUtils.getPrefixFromUserId("bob"));

        // sub-accounts and equality
        assertEquals("cntaobaoshop", AccountUtils.getMainAccouintId("cntaobaoshop:anna"));
        assertEquals("cntaobaoshop", AccountUtils.getMainAccouintId("cntaobaoshop"));
        // Equality ignores case and treats the cntaobao and cnhhupan forms of one id as the same
        // account.
        assertTrue(AccountUtils.equalAccount("cntaobaoBob", "cnhhupanbob"));
        assertFalse(AccountUtils.equalAccount("cntaobaobob", "cntaobaoann"));

        // sites
        assertTrue(AccountUtils.isAliGroupAccount("cnalichn"));
        assertTrue(AccountUtils.isAliGroupAccount("enaliintbob"));
        assertFalse(AccountUtils.isAliGroupAccount("23015524"));
        assertTrue(AccountUtils.isCnTaobaoUserId("cntaobaobob"));
        assertFalse(AccountUtils.isCnTaobaoUserId("cnhhupanbob"));
        assertTrue(AccountUtils.isCnBotbotUserId("cnbotbotops"));

        // message ids carried by the sender id
        assertEquals("1024", AccountUtils.getSubMsgID("cnpublic1024"));
        assertEquals("65", AccountUtils.getTemplateMsgID("cnpublic65"));
        assertEquals("wxdese", AccountUtils.getPluginMsgID("cnhhupanwxdese"));
    }
}

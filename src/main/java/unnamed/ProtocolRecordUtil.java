/*
 * Parses protocol log lines into record objects and writes each record's text to the Android log
 * at warning level; it also counts send and response lines on its own. logRecord picks a branch
 * from the tag. Tags containing "@tcms@" yield a TcmsProtocolRecord filled from interface, method
 * and seqid tokens. All other tags yield an IMProtocolRecord filled from cmdid and seqid tokens,
 * with a protocol name looked up in a static table from hex command id strings to names, built on
 * first use. countRecord shares only the PostMsg and SaveRspMsg markers with logRecord and updates
 * two public static counters.
 */
package unnamed;

import android.util.Log;

import com.alibaba.wxlibst.model.IMProtocolRecord;
import com.alibaba.wxlibst.model.TcmsProtocolRecord;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProtocolRecordUtil {
    /**
     * Each match is one key=value token, and the alternation lets a single find loop pick up the
     * keys in whatever order they appear in the line.
     */
    private static Pattern tcmsPattern = Pattern.compile("interface=\\w+|method=\\w+|seqid=\\d+");
    /**
     * The hex part accepts either letter case, but the lookup table's keys are all lowercase, so
     * only lowercase ids find a name.
     */
    private static Pattern imPattern = Pattern.compile("cmdid=0x[0-9a-fA-F]+|seqid=\\d+");
    /**
     * Built by initCmdNames and never cleared. Keys are the text exactly as it follows cmdid=,
     * including the 0x prefix.
     */
    private static HashMap<String, String> cmdNames;
    public static int postCount = 0;
    public static int saveRspCount = 0;

    /**
     * Fills the table only while it is still null, so the call logRecord makes on each IM line
     * costs a single null check after the first. Each name is padded with trailing spaces to the
     * same width, and that padding stays in the protocol name set on the record.
     */
    private static void initCmdNames() {
        if (cmdNames == null) {
            cmdNames = new HashMap<String, String>();
            // 请求命令定义
            cmdNames.put("0x1000001", "IM_HELTH_CHECK               ");
            cmdNames.put("0x1000002", "IM_REQ_CHECKVERSION          ");
            cmdNames.put("0x1000003", "IM_REQ_LOGIN                 ");
            cmdNames.put("0x1000004", "IM_REQ_MLS                   ");
            cmdNames.put("0x1000005", "IM_REQ_KEY_EXCHANGE          ");
            cmdNames.put("0x1000006", "IM_REQ_GET_TOKEN             ");
            cmdNames.put("0x1000007", "IM_REQ_LOGOFF                ");
            cmdNames.put("0x1000008", "IM_REQ_GETGROUP              ");
            cmdNames.put("0x100001c", "IM_REQ_CHGSTATUS             ");
            cmdNames.put("0x100001d", "IM_REQ_OFFLINEMSG            ");
            cmdNames.put("0x100001f", "IM_REQ_DELOFFLINEMSG         ");
            cmdNames.put("0x1000021", "IM_REQ_SENDIMMESSAGE         ");
            cmdNames.put("0x1000022", "IM_REQ_SENDMULTIUSERMSG      ");
            cmdNames.put("0x1000035", "IM_REQ_USERUDBPROFILE        ");
            cmdNames.put("0x1000027", "IM_REQ_SUBSCRIBE_INFO        ");
            cmdNames.put("0x1000061", "IM_REQ_SEARCH_LATENT_CONTACT ");
            cmdNames.put("0x1000040", "IM_REQ_CHECK_AUTHCODE        ");
            cmdNames.put("0x1000053", "IM_REQ_GET_CONTACTS_FLAG     ");
            cmdNames.put("0x1000101", "IM_REQ_TRIBE                 ");
            cmdNames.put("0x1000080", "IM_REQ_SENDMULIMMESSAGE      ");
            cmdNames.put("0x1000090", "IM_REPORT_NETWORK_STATUS     ");
            cmdNames.put("0x1000211", "IM_REQ_READ_TIMES            ");
            cmdNames.put("0x1000212", "IM_REQ_MESSAGE_READ          ");
            cmdNames.put("0x1000213", "IM_REQ_BATCH_MESSAGE_READ    ");
            cmdNames.put("0x1000214", "IM_REQ_GET_READTIMES         ");
            cmdNames.put("0x2000001", "CNT_REQ_GET_CONTACT          ");
            cmdNames.put("0x2000002", "CNT_REQ_ADD_CONTACT          ");
            cmdNames.put("0x2000003", "CNT_REQ_CHG_CONTACT          ");
            cmdNames.put("0x2000004", "CNT_REQ_DEL_CONTACT          ");
            cmdNames.put("0x2000005", "CNT_REQ_ACK_CONTACT          ");
            cmdNames.put("0x2000006", "CNT_REQ_GET_GROUP            ");
            cmdNames.put("0x3000007", "CNT_REQ_SEARCH_LATENT_CONTACT");
            cmdNames.put("0x2000008", "CNT_REQ_GETBLACK             ");
            cmdNames.put("0x2000009", "CNT_REQ_ADDBLACK             ");
            cmdNames.put("0x200000a", "CNT_REQ_DELBLACK             ");
            cmdNames.put("0x3000001", "MISC_REQ_GET_REQUEST         ");
            cmdNames.put("0x4000001", "IM_REQ_GET_LOGON_INFO        ");
            cmdNames.put("0x1000091", "IM_REQ_FWD_MSG               ");
            cmdNames.put("0x1000300", "IM_REQ_RENEWAL               ");
            cmdNames.put("0x1001001", "IM_REQ_SUB_BIZ               ");
            cmdNames.put("0x1001002", "IM_REQ_UNSUB_BIZ             ");
            cmdNames.put("0x1000215", "IM_REQ_GET_SERVER_TIME       ");
            // 应答命令定义
            cmdNames.put("0x1010215", "IM_RSP_GET_SERVER_TIME       ");
            cmdNames.put("0x1010002", "IM_RSP_CHECKVERSION          ");
            cmdNames.put("0x1010003", "IM_RSP_LOGIN                 ");
            cmdNames.put("0x1010004", "IM_RSP_MLS                   ");
            cmdNames.put("0x1010005", "IM_RSP_KEY_EXCHANGE          ");
            cmdNames.put("0x1010006", "IM_RSP_GET_TOKEN             ");
            cmdNames.put("0x1010007", "IM_RSP_LOGOFF                ");
            cmdNames.put("0x1010008", "IM_RSP_GETGROUP              ");
            cmdNames.put("0x101001f", "IM_RSP_DELOFFLINEMSG         ");
            cmdNames.put("0x1010021", "IM_RSP_SENDIMMESSAGE         ");
            cmdNames.put("0x1010027", "IM_RSP_SUBSCRIBE_INFO        ");
            cmdNames.put("0x1010035", "IM_RSP_USERUDBPROFILE        ");
            cmdNames.put("0x1010061", "IM_RSP_SEARCH_LATENT_CONTACT ");
            cmdNames.put("0x1010040", "IM_RSP_CHECK_AUTHCODE        ");
            cmdNames.put("0x101001d", "IM_RSP_OFFLINEMSG            ");
            cmdNames.put("0x1010053", "IM_RSP_GET_CONTACTS_FLAG     ");
            cmdNames.put("0x1010211", "IM_RSP_READ_TIMES            ");
            cmdNames.put("0x1010214", "IM_RSP_GET_READTIMES         ");
            cmdNames.put("0x1010101", "IM_RSP_TRIBE                 ");
            cmdNames.put("0x1010080", "IM_RSP_SENDMULIMMESSAGE      ");
            cmdNames.put("0x2010001", "CNT_RSP_GET_CONTACT          ");
            cmdNames.put("0x2010002", "CNT_RSP_ADD_CONTACT          ");
            cmdNames.put("0x2010003", "CNT_RSP_CHG_CONTACT          ");
            cmdNames.put("0x2010004", "CNT_RSP_DEL_CONTACT          ");
            cmdNames.put("0x2010005", "CNT_RSP_ACK_CONTACT          ");
            cmdNames.put("0x2010006", "CNT_RSP_GET_GROUP            ");
            cmdNames.put("0x3010007", "CNT_RSP_SEARCH_LATENT_CONTACT");
            cmdNames.put("0x2010008", "CNT_RSP_GETBLACK             ");
            cmdNames.put("0x2010009", "CNT_RSP_ADDBLACK             ");
            cmdNames.put("0x201000a", "CNT_RSP_DELBLACK             ");
            cmdNames.put("0x3010001", "MISC_RSP_GET_REQUEST         ");
            cmdNames.put("0x4010001", "IM_RSP_GET_LOGON_INFO        ");
            cmdNames.put("0x1010091", "IM_RSP_FWD_MSG               ");
            cmdNames.put("0x1010300", "IM_RSP_RENEWAL               ");
            cmdNames.put("0x1101001", "IM_RSP_SUB_BIZ               ");
            cmdNames.put("0x1101002", "IM_RSP_UNSUB_BIZ             ");
            // 通知命令定义
            cmdNames.put("0x1020004", "IM_NTF_LOGIN_AGAIN           ");
            cmdNames.put("0x1020005", "IM_NTF_FORCEDISCONNECT       ");
            cmdNames.put("0x102000f", "IM_NTF_STATUS                ");
            cmdNames.put("0x1020010", "IM_NTF_IMMESSAGE             ");
            cmdNames.put("0x102002b", "IM_NTF_OPERATIONTIP          ");
            cmdNames.put("0x102002c", "IM_NTF_UPDATE_USREXTINFO     ");
            cmdNames.put("0x1020030", "IM_NTF_REFRESH_CONTACT       ");
            cmdNames.put("0x1020040", "IM_NTF_NEED_AUTHCODE         ");
            cmdNames.put("0x1020101", "IM_NTF_TRIBE                 ");
            cmdNames.put("0x1020212", "IM_NTF_MESSAGE_READ          ");
            cmdNames.put("0x1020091", "IM_NTF_FWD_MSG               ");
            cmdNames.put("0x1020041", "IM_NTF_COMMON                ");
        }
    }


    /**
     * Lines with neither marker return before any parsing, so only send and response lines become
     * records. A token that is absent from the line leaves its setter uncalled, and that field
     * keeps whatever default the record class gives it.
     */
    public static void logRecord(String tag, String logString) {
        if (!logString.contains("PostMsg") && !logString.contains("SaveRspMsg"))
            return;
        if (tag.contains("@tcms@")) {
            TcmsProtocolRecord record = new TcmsProtocolRecord();
            if (logString.contains("PostMsg"))
                record.setSend(true);
            // Checked after PostMsg, so a line containing both markers ends up recorded as not
            // sent.
            if (logString.contains("SaveRspMsg"))
                record.setSend(false);
            Matcher m = tcmsPattern.matcher(logString);
            while (m.find()) {
                String str = logString.substring(m.start(), m.end());
                // Both patterns require at least one character after =, so each match splits into
                // a key and a value.
                String[] tmp = str.split("=");
                if (tmp.length > 1) {
                    if (tmp[0].equals("interface")) {
                        record.setInterfaceName(tmp[1]);
                    }
                    if (tmp[0].equals("method")) {
                        record.setMethodName(tmp[1]);
                    }
                    if (tmp[0].equals("seqid")) {
                        // Long.parseLong throws NumberFormatException for a digit run beyond the
                        // long range, and that exception leaves logRecord.
                        record.setSeqId(Long.parseLong(tmp[1]));
                    }
                }
            }
            Log.w("ProtocolRecordUtil", record.toString());
        } else {
            // The table must exist before the cmdid lookup below, which would otherwise call get
            // on null.
            initCmdNames();
            Matcher m = imPattern.matcher(logString);
            IMProtocolRecord record = new IMProtocolRecord();
            // Same direction rule as the tcms branch: when both markers appear, the later
            // SaveRspMsg check wins.
            if (logString.contains("PostMsg"))
                record.setSend(true);
            if (logString.contains("SaveRspMsg"))
                record.setSend(false);
            while (m.find()) {
                String str = logString.substring(m.start(), m.end());
                String[] tmp = str.split("=");
                if (tmp.length > 1) {
                    if (tmp[0].equals("cmdid")) {
                        // The lookup is case-sensitive. For example, cmdid=0x101001F still parses
                        // to a numeric id but gets a null name, and any id missing from the table
                        // gives null too. If the line holds several cmdid tokens, the last one
                        // overwrites the earlier ones.
                        record.setProtocolName(cmdNames.get(tmp[1]));
                        // Strips the 0x prefix and parses base 16. For example, cmdid=0x1010003
                        // gives 0x1000000 + 0x10000 + 3 = 16842755. Values above 0x7fffffff make
                        // Integer.parseInt throw NumberFormatException.
                        record.setCmdId(Integer.parseInt(tmp[1].substring(2), 16));
                    }
                    if (tmp[0].equals("seqid")) {
                        record.setSeqId(Long.parseLong(tmp[1]));
                    }
                }
            }
            Log.w("ProtocolRecordUtil", record.toString());
        }
    }

    public static void countRecord(String tag, String logString) {
        if (tag.contains("@tcms@")) {
            if (logString.contains("PostMsg"))
                postCount++;
            if (logString.contains("SaveRspMsg"))
                saveRspCount++;
        }
    }
}

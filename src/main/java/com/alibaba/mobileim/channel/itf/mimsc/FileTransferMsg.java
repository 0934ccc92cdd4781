/*
 * Describes one transferred file node (id, parent, name, size, type, md5) and converts it to and
 * from JSON text of the form {"fileMeta":{...}}. A stored raw meta string wins when packing, so a
 * message that was unpacked or built from raw meta is sent back as that text and not rebuilt from
 * the fields. Unpacking keeps the raw text and also copies each key that is present into its
 * field.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferMsg implements ItfPacker {

	private long id_;
	private long parentId_;
	private String nodeName_;
	private long nodeSize_;
	private String nodeType_;
	private String md5_;
	private String fileMeta_;
	/**
	 * Set from the node id during unpacking, unless set directly; it is joined with the node name
	 * to form unqName.
	 */
	private String unqId;
	private String longUserId_;
	private String unqName;
	/**
	 * Built on the first call and cached: unqId "42" and name "a.txt" give "42a.txt". Later
	 * changes to unqId or the name do not update it, and a null unqId makes the result begin with
	 * "null".
	 */
	public String getUnqName() {
		if (TextUtils.isEmpty(unqName)) {
			unqName = unqId + nodeName_;
		}
		return unqName;
	}

	public String getUnqId() {
		return unqId;
	}

	public void setUnqId(String unqId) {
		this.unqId = unqId;
	}
	
	public String getLongUserId() {
		return longUserId_;
	}

	public void setLongUserId(String lUserId_) {
		this.longUserId_ = lUserId_;
	}

	public FileTransferMsg() {

	}

	public long getNodeId() {
		return id_;
	}

	public void setNodeId(long id_) {
		this.id_ = id_;
	}

	public long getParentId() {
		return parentId_;
	}

	public void setParentId(long parentId_) {
		this.parentId_ = parentId_;
	}

	public String getNodeName() {
		return nodeName_;
	}

	public void setNodeName(String nodeName_) {
		this.nodeName_ = nodeName_;
	}

	public long getNodeSize() {
		return nodeSize_;
	}

	public void setNodeSize(long nodeSize_) {
		this.nodeSize_ = nodeSize_;
	}

	public String getNodeType() {
		return nodeType_;
	}

	public void setNodeType(String nodeType_) {
		this.nodeType_ = nodeType_;
	}

	public String getMd5() {
		return md5_;
	}

	public void setMd5(String md5_) {
		this.md5_ = md5_;
	}

	public String getFileMeta() {
		return fileMeta_;
	}

	public void setFileMeta(String fileMeta_) {
		this.fileMeta_ = fileMeta_;
	}

	public interface FIELDS {
		String fileMeta = "fileMeta";
		String id = "id";
		String parentId = "parentId";
		String nodeName = "nodeName";
		String nodeSize = "nodeSize";
		String nodeType = "nodeType";
		String md5 = "md5";
	}

	@Override
	public byte[] packData() {
		String json;
		// A non-empty raw meta string is returned as is, so setters called after unpacking do not
		// change the packed bytes.
		if (!TextUtils.isEmpty(fileMeta_)) {
			json = fileMeta_;
		} else {
			try {
				JSONObject nodeMeta = new JSONObject();
				nodeMeta.put(FIELDS.id, id_);
				nodeMeta.put(FIELDS.parentId, parentId_);
				nodeMeta.put(FIELDS.nodeName, nodeName_);
				nodeMeta.put(FIELDS.nodeSize, nodeSize_);
				nodeMeta.put(FIELDS.nodeType, nodeType_);
				nodeMeta.put(FIELDS.md5, md5_);
				JSONObject wrap = new JSONObject();
				wrap.put(FIELDS.fileMeta, nodeMeta);
				json = wrap.toString();
			} catch (JSONException e) {
				// On a JSON error the method returns null instead of bytes.
				json = null;
				WxLog.e("@ft", e.toString() + (e.getCause() != null ? e.getCause().toString() : ""));
			}
		}
		
		// getBytes uses the platform default charset, the same one new String uses in unpackData.
		return json == null ? null : json.getBytes();
	}

	@Override
	public int unpackData(byte[] reqdata) {
		fileMeta_ = new String(reqdata);
		return unpackData(fileMeta_);
	}

	public int unpackData(String meta) {
		int ret = 0;
		try {
			// The raw text is kept even if parsing fails, so a later packData still returns it.
			fileMeta_ = meta;
			JSONObject wrap = new JSONObject(meta);
			// A missing fileMeta object throws JSONException and -1 is returned; keys absent from
			// it leave the matching fields as they were.
			JSONObject nodeMeta = wrap.getJSONObject(FIELDS.fileMeta);
			
			if (nodeMeta.has(FIELDS.id)) {
				id_ = nodeMeta.optLong(FIELDS.id);
				// unqId is derived from the id, replacing any value set earlier.
				unqId = String.valueOf(id_);
			}
			if (nodeMeta.has(FIELDS.parentId))
				parentId_ = nodeMeta.optLong(FIELDS.parentId);
			if (nodeMeta.has(FIELDS.nodeName))
				nodeName_ = nodeMeta.optString(FIELDS.nodeName);
			if (nodeMeta.has(FIELDS.nodeSize))
				nodeSize_ = nodeMeta.optLong(FIELDS.nodeSize);
			if (nodeMeta.has(FIELDS.nodeType))
				nodeType_ = nodeMeta.optString(FIELDS.nodeType);
			if (nodeMeta.has(FIELDS.md5))
				md5_ = nodeMeta.optString(FIELDS.md5);

		} catch (JSONException e) {
			ret = -1;
			WxLog.e("@ft", e.toString() + (e.getCause() != null ? e.getCause().toString() : ""));
		}
		return ret;
	}

	public String toString() {
		return "FileTransferMsg{" + "id_=" + id_ + ", parentId_='" + parentId_ + '\'' + ", nodeName_='" + nodeName_
				+ '\'' + ", nodeSize_=" + nodeSize_ + ", nodeType_='" + nodeType_ + '\'' + ", md5_='" + md5_ + '\''
				+ '}';
	}

	/**
	 * Only stores the raw meta; the fields stay at defaults until unpackData parses it, though
	 * packData already returns this text.
	 */
	public FileTransferMsg(String fileMeta_) {
		this.fileMeta_ = fileMeta_;
	}
}

/*
 * Describes one part for BaseRequest.postMultipart, backed either by a File or by in-memory bytes
 * with a name. The file name falls back to the File's own name when the file exists, and a missing
 * MIME type is worked out from the content bytes by ImageTypes and then cached.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public class UploadFile {
	private String fileName;
	private String mimeType;
	private byte[] content;
	private File file;

	public UploadFile(File file) {
		this.file = file;
	}

	public UploadFile(String path) {
		this(new File(path));
	}

	public UploadFile(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content;
	}

	public UploadFile(String fileName, byte[] content, String mimeType) {
		this(fileName, content);
		this.mimeType = mimeType;
	}

	public String getFileName() {
		if (fileName == null && file != null && file.exists()) {
			fileName = file.getName();
		}
		return fileName;
	}

	public String getMimeType() throws IOException {
		if (mimeType == null) {
			mimeType = ImageTypes.getImageMimeType(getContent());
		}
		return mimeType;
	}

	public byte[] getContent() {
		return content;
	}

	public File getFile() {
		return file;
	}
}

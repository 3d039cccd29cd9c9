// Stand-in for the platform's kd.bos.openapi.common.result.OpenApiFile: an uploaded file, or a file to answer with.
package kd.bos.openapi.common.result;

public class OpenApiFile {

	private final String fileName;
	private final String contentType;
	private final boolean download;
	private final byte[] fileData;

	public OpenApiFile(String fileName, String contentType, boolean download, byte[] fileData) {
		this.fileName = fileName;
		this.contentType = contentType;
		this.download = download;
		this.fileData = fileData;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	/** True: sent as a download (octet-stream); false: sent with its own content type. */
	public boolean isDownload() {
		return download;
	}

	public byte[] getFileData() {
		return fileData;
	}
}

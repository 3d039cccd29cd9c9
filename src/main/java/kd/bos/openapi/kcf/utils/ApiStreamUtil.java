/*
 * Writes OpenAPI responses to the servlet response: status codes, text bodies in the accepted
 * charset, and file bytes as attachments. It also reads uploaded file items into memory under a
 * per-tenant size limit. The no-response sendStatus and getStatus overloads, and the charset
 * lookup, read from the current OpenApiContext.
 */
package kd.bos.openapi.kcf.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.fileupload.FileItem;

@SdkInternal
public class ApiStreamUtil {

	private static final String KEY_OPENAPI_MAX_FILESIZE = "OpenApi.FileItem.MaxSize";
	/**
	 * The default upload limit is 52,428,800 bytes (50 MiB), used when the tenant does not set
	 * OpenApi.FileItem.MaxSize.
	 */
	private static final int FILESTREAM_MAXLENGTH = 50 * 1024 * 1024;
	public static void sendStatus(int statusCode, HttpServletResponse resp) {
		try {
			if (resp != null) {
				resp.setStatus(statusCode);
			}
		} catch (Exception ex) {
			throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR, ex.getMessage());
		}
	}

	public static void writeData(String data, HttpServletResponse response, String contentType) {
		OutputStreamWriter writer = null;
		// Empty or null data sets only a zero content length, with no content type. Otherwise the
		// header encoding and the writer use the same charset, so the bytes match the header.
		// Closing the writer in finally also closes the response output stream.
		try {
			if (StringUtil.isEmpty(data)) {
				response.setContentLength(0);
			} else {
				response.setContentType(contentType);
				response.setCharacterEncoding(getAcceptCharset().displayName());
				writer = getWriter(response);
				String streamData = getValidData(data);
				writer.write(streamData);
				writer.flush();
			}
		} catch (IOException ex) {
			throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR, ex.getMessage());
		} finally {
			IOUtil.closeQuietly(writer);
		}
	}

	/**
	 * Returns text equal to its input; null and empty strings pass through unchanged.
	 */
	private static String getValidData(String data) {
		String streamData = null;
		if (data != null && data.length() > 0) {
			streamData = data.substring(0);
		} else {
			streamData = data;
		}
		return streamData;
	}

	private static OutputStreamWriter getWriter(HttpServletResponse response) {
		try {
			return new OutputStreamWriter(response.getOutputStream(), getAcceptCharset());
		} catch (IOException e) {
			// This KDException is not caught by writeData's IOException handler.
			throw new KDException(e, BosErrorCode.apiIO, e.getMessage());
		}
	}

	public static Charset getAcceptCharset() {
		return OpenApiContext.getOpenApiData() != null ? OpenApiContext.getOpenApiData().getAcceptCharset() : StandardCharsets.UTF_8;
	}

	public static void openAttachment(OpenApiFile fileResult, HttpServletResponse response) throws IOException {
		// The file name is URL-encoded and sent in the RFC 5987 filename* form so non-ASCII names
		// survive; a space is sent as "%20", since that form reads "+" as itself.
		String fileName = URLEncoder.encode(fileResult.getFileName(), "UTF-8").replace("+", "%20");
		response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName);
		String fileType = fileResult.getContentType();
		if (!StringUtil.isEmpty(fileType)) {
			response.setHeader("Content-Type", fileResult.getContentType());
		}
		writeStreamResponse(fileResult.getFileData(), response);
	}

	public static void downloadAttachment(OpenApiFile fileResult, HttpServletResponse response) throws IOException {
		// The no-cache headers and an Expires value of 0 stop caching, and the octet-stream type
		// makes the client save the file whatever its real type.
		response.setHeader("Pragma", "No-cache");
		response.setDateHeader("Expires", 0L);
		response.setContentType("application/octet-stream;charset=UTF-8");
		String fileName = URLEncoder.encode(fileResult.getFileName(), "UTF-8").replace("+", "%20");
		response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName);
		writeStreamResponse(fileResult.getFileData(), response);
	}

	/**
	 * Writes the whole array and then closes the output stream, so nothing more can be written to
	 * this response.
	 */
	private static void writeStreamResponse(byte[] data, HttpServletResponse resp) throws IOException {
		ServletOutputStream out = null;
		try {
			out = resp.getOutputStream();
			out.write(data);
			out.flush();
		} catch (IOException ex) {
			throw ex;
		} finally {
			IOUtil.closeQuietly(out);
		}
	}

	public static byte[] getBytesByFileItem(FileItem fileItem) throws IOException {
		// A size equal to the limit is also rejected: with the default, a 52,428,800-byte file
		// fails and one a byte smaller passes.
		String maxSizeStr =  McConfigUtil.getPropertyByCurrTenant(KEY_OPENAPI_MAX_FILESIZE, String.valueOf(FILESTREAM_MAXLENGTH));
		long maxSize = DataUtil.l(maxSizeStr);
		long size = fileItem.getSize();
		if(size >= maxSize){
			String msg = String.format("The maximum allowed FileStream length is %s bytes, but the current file size is %s bytes.",
					maxSize,size);
			throw new OpenApiException(ApiErrorCode.HTTP_BODY_TOO_LARGE,msg);
		}
		InputStream stream = fileItem.getInputStream();
		// The whole upload is held in memory; FileItem.delete then frees the item's temporary
		// storage, so the item must not be read again.
		byte[] data = IOUtil.getByteArray(stream);
		fileItem.delete();
		return data;
	}

	public static void sendStatus(int statusCode) {
		HttpServletResponse resp = OpenApiContext.getResponse();
		sendStatus(statusCode,resp);
	}

	public static int getStatus() {
		// Returns 0 when no response is bound to the context.
		return OpenApiContext.getResponse() != null ? OpenApiContext.getResponse().getStatus() : 0;
	}
}

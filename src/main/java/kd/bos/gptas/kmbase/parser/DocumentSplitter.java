/*
 * Splits a stored PDF or Word document into several uploaded files and reports their locations.
 * create opens the file, checks its leading bytes to pick a PDF or Word subclass, and passes on a
 * pushback stream still at its first byte. split asks the subclass's doSplit for part streams and
 * uploads each one under a tenant, account and day path. It falls back to the original url when
 * there are one or fewer parts or when an upload fails. close deletes the parts that successful
 * splits recorded.
 */
package kd.bos.gptas.kmbase.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DocumentSplitter {
    private static final String SYSTEM_TYPE = "bos-gptas-km";

    private static final Logger log = LoggerFactory.getLogger(DocumentSplitter.class);
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private final int splitPages;
    private final String url;

    /**
     * Filled only after every part of a split has uploaded, so close knows which files to remove.
     */
    private final List<String> splitUrls = new ArrayList<>(16);

    private final PushbackInputStream inputStream;

    public DocumentSplitter(String url, PushbackInputStream pushbackInputStream, int splitPages) {
        this.url = url;
        this.inputStream = pushbackInputStream;
        if (splitPages < 1){
            throw new IllegalArgumentException();
        }
        this.splitPages = splitPages;
    }


    /**
     * Looks the url up first in the attachment file service, then in the temp file cache; a
     * missing file or any cache error yields null, and create then returns null.
     */
    private static PushbackInputStream getInputStream(String url) {
        if (fileService.exists(url)) {
            // The pushback buffer of 8 matches the longest header that the probes read, so each
            // probe can unread everything it read.
            return new PushbackInputStream(fileService.getInputStream(url), 8);
        } else {
            try {
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                if (!tempFileCache.exists(url)){
                    return null;
                }
                return new PushbackInputStream(tempFileCache.getInputStream(url), 8);
            } catch ( Exception ex){
                return null;
            }

        }

    }

    public List<String> split(){
        try {
            if (this.inputStream == null){
                return Collections.singletonList(this.url);
            }
            List<InputStream> list = doSplit(this.inputStream);
            // Zero or one part means there is nothing to split, so the original file is used and
            // nothing is uploaded.
            if (list.size() <= 1){
                return Collections.singletonList(this.url);
            }

            List<String> result = new ArrayList<>(list.size());
            for (InputStream inputStreamSplit : list){
                long timestamp = System.currentTimeMillis();
                // Each part is named from the current millisecond, its index and the subclass's
                // file type, for example DocuemtSplitter_<millis>_0.pdf when the type is pdf.
                String newUrl = uploadAttachmentFile("DocuemtSplitter_" + timestamp + "_" + result.size() + "." + getFileType(),getFileType(),inputStreamSplit);
                if (newUrl.isEmpty()){
                    // A single failed upload abandons the split and returns the original url
                    // instead of a partial list; the parts already uploaded are recorded so that
                    // close deletes them.
                    this.splitUrls.addAll(result);
                    return Collections.singletonList(this.url);
                }
                result.add(newUrl);
            }
            this.splitUrls.addAll(result);
            return result;
        }catch (Exception e){
            throw new RuntimeException(e);
        }

    }

    /**
     * When the splitter is built through create, this receives the stream at its first byte,
     * because the header probes unread what they read.
     */
    protected abstract List<InputStream> doSplit(PushbackInputStream pushbackInputStream) throws Exception ;


    protected abstract String getFileType();


    /**
     * Builds rootPath/tenantId/accountId/yyyyMMdd/fileName; for example, attachment.rootpath
     * "files/" becomes "/files", which gives "/files/t1/a1/<day>/x.pdf". A missing context, tenant
     * id or account id throws a business exception.
     */
    private static String getKnlFileUploadPath(String fileName) {
        RequestContext requestContext = RequestContext.get();
        if (null == requestContext) {
            throw new KDBizException(ResManager.loadKDString("上传失败：获取上下文失败。","DocumentSplitter_0",
                    SYSTEM_TYPE));
        }
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        // Removing the trailing slash keeps the format below, which starts with "/", from doubling
        // it; the default "/" becomes an empty root.
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String tenantId = requestContext.getTenantId();
        if (StringUtils.isBlank(tenantId)) {
            throw new KDBizException(ResManager.loadKDString("上传失败：未获取到租户ID。","DocumentSplitter_1",
                    SYSTEM_TYPE));
        }
        String accountId = requestContext.getAccountId();
        if (StringUtils.isBlank(accountId)) {
            throw new KDBizException(ResManager.loadKDString("上传失败：未获取到数据中心ID。","DocumentSplitter_2",
                    SYSTEM_TYPE));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatDate = sdf.format(new Date());
        // Only the last path element is kept, so "a/b.pdf" becomes "b.pdf"; the check then rejects
        // blank names and any remaining ".." or separator.
        fileName = new File(fileName).getName();
        if (StringUtils.isBlank(fileName) || fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            throw new KDBizException("上传失败：文件名包含非法路径字符");
        }
        return rootPath + String.format("/%s/%s/%s/%s", tenantId, accountId, formatDate, fileName);
    }

    protected String uploadAttachmentFile(String fileName, String fileType,InputStream in) throws IOException {
        String uploadPath = getKnlFileUploadPath(fileName);
        FileItem fileItem = new FileItem(fileName, uploadPath, in);
        // The returned location is whatever the file service reports; a blank one is logged and
        // turned into an empty string.
        uploadPath = fileService.upload(fileItem);
        if(StringUtils.isBlank(uploadPath)) {
            log.error(fileName + "：文件上传失败，请检查文件服务后重试。");
            return "";
        }
        // After a successful upload the stream is reset; for a ByteArrayInputStream this moves it
        // back to its first byte.
        in.reset();
        return uploadPath;

    }

    /**
     * newInputStream reads directly over the internal buffer's first count bytes, without the copy
     * that toByteArray makes.
     */
    static class MyByteArrayOutputStream extends ByteArrayOutputStream {
        public InputStream newInputStream() {
            return new ByteArrayInputStream(this.buf, 0, this.count);
        }

    }

    /**
     * Deletes only uploaded parts recorded by split; the original url is never recorded, so the
     * source file is never deleted here.
     */
    public void close(){
        for (String splitUrl : this.splitUrls){
            fileService.delete(splitUrl);
        }
    }


    public String getUrl() {
        return url;
    }

    public int getSplitPages() {
        return splitPages;
    }

    public static DocumentSplitter create(String url, int splitPages) throws IOException {
        PushbackInputStream inputStream = getInputStream(url);
        if (inputStream == null){
            return null;
        }
        // The probes run in this order on the same stream. Each one unreads the bytes it read, so
        // the next probe and the chosen splitter start at byte zero. An unrecognized header closes
        // the stream and yields null.
        if (isPDF(inputStream)) {
            return new PDFDocumentSplitter(url, inputStream,splitPages);
        } else if (isDocHeader(inputStream)) {
            return new WordDocumentSplitter(url, inputStream,splitPages);
        } else if (isDocxHeader(inputStream)) {
            return new WordDocumentSplitter(url, inputStream,splitPages);
        }
        inputStream.close();
        return null;
    }

    private static boolean isDocxHeader(PushbackInputStream inputStream) throws IOException {
        byte[] header = new byte[2];
        int bytesRead = inputStream.readNBytes(header, 0, header.length);
        // A file shorter than the header unreads what it read and returns false; the same holds
        // in the other two probes.
        if (bytesRead != 2){
            inputStream.unread(header, 0, bytesRead);
            return false;
        }
        inputStream.unread(header);
        return (header[0] == 0x50) && (header[1] == 0x4B);
    }

    private static boolean isDocHeader(PushbackInputStream inputStream) throws IOException {
        byte[] header = new byte[8];
        int bytesRead = inputStream.readNBytes(header, 0, header.length);
        if (bytesRead != 8){
            inputStream.unread(header, 0, bytesRead);
            return false;
        }
        inputStream.unread(header);
        // Compares the first eight bytes with a fixed eight-byte signature, as the two-byte probe
        // above does with two.
        return (header[0] == (byte) 0xD0 && header[1] == (byte) 0xCF && header[2] == (byte) 0x11 &&
                header[3] == (byte) 0xE0 && header[4] == (byte) 0xA1 && header[5] == (byte) 0xB1 &&
                header[6] == (byte) 0x1A && header[7] == (byte) 0xE1);
    }

    private static boolean isPDF(PushbackInputStream inputStream) throws IOException {
        byte[] header = new byte[4];
        int bytesRead = inputStream.readNBytes(header, 0, header.length);
        if (bytesRead != 4){
            inputStream.unread(header, 0, bytesRead);
            return false;
        }
        inputStream.unread(header);
        // The four bytes are decoded with the platform charset and compared with "%PDF".
        return new String(header).equals("%PDF");
    }

}

/*
 * Presents a multipart/form-data body as one InputStream read in three phases. First comes a
 * prebuilt header with the text and mode fields and the voice part headers, then the caller's
 * voice stream passed through unchanged, then a prebuilt footer with the closing boundary.
 * Comparing bytesRead with headerLength selects the header phase, and a null voiceStream marks the
 * end of the audio. The stream only reads forward: skip and reset throw and mark does nothing.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.http;

import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams a multipart/form-data body: the text and mode fields, then the voice data, then the closing boundary.
 */
public class MultipartBodyStream extends InputStream {
    static final String CRLF = new String(new byte[]{0x0D, 0x0A});
    private InputStream voiceStream;
    private final String boundary;
    private final String boundaryDelimiter;
    private final ByteArrayInputStream headerStream;
    private final long headerLength;
    private final ByteArrayInputStream footerStream;
    private final long footerLength;
    private long bytesRead;
    private long voiceBytesRead = 0;

    public MultipartBodyStream(String boundary, String text, String mode, InputStream voiceStream) {
        this.voiceStream = voiceStream;

        this.boundary = boundary;
        // Each part opens with CRLF, --boundary and CRLF; boundary abc gives \r\n--abc\r\n, so
        // even the first part starts with a CRLF.
        this.boundaryDelimiter = CRLF + "--" + this.boundary + CRLF;
        StringBuilder sb = new StringBuilder();
        appendFormField(sb, "text", text);
        appendFormField(sb, "mode", mode);
        sb.append(boundaryDelimiter);
        sb.append("Content-Disposition: form-data; name=\"voice\"; filename=\"opus.bin\"")
                .append(CRLF)
                .append("Content-Type: application/octet-stream")
                .append(CRLF)
                .append(CRLF);
        // Header and footer use the platform default charset, so headerLength counts bytes, not
        // characters.
        byte[] header = sb.toString().getBytes();
        headerLength = header.length;
        headerStream = new ByteArrayInputStream(header);
        byte[] footer = (CRLF + "--" + this.boundary + "--" + CRLF).getBytes();
        footerStream = new ByteArrayInputStream(footer);
        footerLength = footer.length;
        bytesRead = 0;
    }

    /**
     * Appends one field's delimiter, disposition line, blank line and value; the value gets no
     * trailing CRLF because the next delimiter begins with one.
     */
    private void appendFormField(StringBuilder sb, String name, String value) {
        sb.append(boundaryDelimiter);
        sb.append("Content-Disposition: form-data; name=\"");
        sb.append(name);
        sb.append("\"");
        sb.append(CRLF);
        sb.append(CRLF);
        sb.append(value);
    }

    @Override
    public int available() throws IOException {
        // Follows read's phases: remaining header bytes, then the voice stream's own estimate,
        // then the footer.
        if (bytesRead < headerLength)
            return headerStream.available();
        if (voiceStream != null)
            return voiceStream.available();
        if (bytesRead <= headerLength + voiceBytesRead + footerLength)
            return footerStream.available();

        return 0;
    }

    @Override
    public int read() throws IOException {
        // Returns the byte as 0 to 255 so it cannot be taken for the -1 end marker; a 0 or -1 from
        // the bulk read passes through.
        byte[] buffer = new byte[1];
        int ret = read(buffer, 0, 1);
        if (ret == 1)
            return buffer[0] & 0xFF;
        return ret;
    }

    @Override
    public int read(byte[] buff) throws IOException {
        return read(buff, 0, buff.length);
    }

    @Override
    public int read(byte[] buff, int offset, int length) throws IOException {
        int read;
        // A single call never mixes phases: with 100 header bytes left and length 1024, it returns
        // 100, and the next call starts the voice.
        if (bytesRead < headerLength) {
            read = headerStream.read(buff, offset, length);
            LogBuffer.ONE.i("HttpBody", "read " + read + "@" + length + " before voice");
        } else if (voiceStream != null) {
            read = voiceStream.read(buff, offset, length);
            // The first 0 or -1 from the voice stream ends the audio; it is closed and this same
            // call begins the footer, so the caller sees no early end.
            if (read <= 0) {
                voiceStream.close();
                voiceStream = null;
                read = footerStream.read(buff, offset, length);
                LogBuffer.ONE.i("HttpBody", "read " + read + "@" + length + " after voice");
            } else {
                LogBuffer.ONE.i("HttpBody", "read " + read + "@" + length + " in voice");
                voiceBytesRead += read;
            }
        } else {
            read = footerStream.read(buff, offset, length);
            LogBuffer.ONE.i("HttpBody", "read " + read + "@" + length + " after voice");
        }
        // Only positive counts advance bytesRead, so the final -1 leaves it unchanged.
        if (read > 0)
            bytesRead += read;
        return read;
    }

    static final String SUPPORT = "not supported ";

    @Override
    public long skip(long byteCount) throws IOException {
        throw new IOException(SUPPORT + "skip");
    }

    @Override
    public synchronized void mark(int readLimit) {
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException(SUPPORT + "reset");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() throws IOException {
        if (voiceStream != null) {
            voiceStream.close();
            voiceStream = null;
        }
    }
}

// Stand-in: no registry serves the package `lzma` that NXApplication imports.
// This class hands on to org.tukaani.xz.LZMAInputStream, which decodes the same .lzma format.
package lzma;

import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

public class LzmaInputStream extends LZMAInputStream {

    public LzmaInputStream(InputStream in) throws IOException {
        super(in);
    }
}

/*
 * Decompresses one zstd frame held in a byte array, either into one growing array (decode) or in
 * window-sized pieces handed to a Sink (decodeTo), while contentSize parses only the frame header.
 * Frame parses the header in its constructor. body then walks the blocks, and each compressed
 * block goes first through literals, which fills lit, and then through sequences, which replays
 * literal runs and back-references into out. The Huffman tree, the three FSE tables and the repeat
 * offsets live on the Frame and carry over from block to block, so a frame's blocks must be
 * decoded in order by one Frame instance. Coded payloads are read by BackBits from the end of a
 * range toward its start, while FSE table descriptions are read forward by Fse.fwd.
 */
package dev.daltavik.android;

import java.io.IOException;
import java.util.Arrays;

/**
 * 纯 Java 的 zstd 解压。
 *
 * 支持：标准帧头（含单段帧）、Raw/RLE/压缩块、Raw/RLE/压缩/沿用 四种字面量块、
 * 预定义/RLE/压缩/沿用 四种序列表。带字典的帧直接抛异常，不静默解错。
 */
final class Zstd {

    /**
     * Compared with the first four bytes read little-endian by le32.
     */
    private static final int MAGIC = 0xFD2FB528;
    /**
     * Largest block and largest literals size (128 KiB); it bounds lit, compressed block sizes,
     * and the spare room that run and runTo add to the output buffer.
     */
    private static final int BLOCK_MAX = 128 * 1024;

    private Zstd() {}

    /** 帧里写的解压后大小；没写就是 -1。 */
    static long contentSize(byte[] compressed) throws IOException {
        // Only the header is parsed, so a truncated or corrupt body is not noticed here; a 2-byte
        // size field already has its 256 added back by the constructor.
        return new Frame(compressed, 0, compressed.length).fcs;
    }

    /** 把 [off, off+len) 开始的第一帧解压出来。contentLimit>=0 时解到够这么多字节就停。 */
    static byte[] decode(byte[] src, int off, int len, long contentLimit) throws IOException {
        // body returns at the block flagged last, so any bytes after the first frame inside [off,
        // off+len) are left unread.
        return new Frame(src, off, len).run(contentLimit);
    }

    /**
     * 边解边吐，流式用。整个内容不落地，只留一个窗口大小再加两块余量的缓冲。
     * 这帧的窗口大于 limit 时抛出消息里带 WINDOW_TOO_LARGE 的异常。
     *
     * @return 解出了多少字节
     */
    static long decodeTo(byte[] src, int off, int len, long limit, Sink sink) throws IOException {
        // The constructor validates the header, so a non-zstd input fails before the window test.
        Frame frame = new Frame(src, off, len);
        // limit bounds the window, not the output size; for a single-segment frame the window is
        // the content size, so a large single-segment frame fails here too.
        if (frame.window > limit) throw bad("window too large to stream (" + frame.window + " 字节）");
        return frame.runTo(sink);
    }

    /** 一段输出。len 可能是 0 —— 解压结束的那次。 */
    interface Sink {
        /**
         * out is shifted in place right after each call in room, so the bytes are valid only
         * during the call.
         */
        void accept(byte[] buf, int off, int len) throws IOException;
    }

    /**
     * The messages thrown by decodeTo and runTo start with this text, so callers can detect that
     * case with a substring test.
     */
    static final String WINDOW_TOO_LARGE = "window too large to stream";

    private static IOException bad(String what) {
        return new IOException("zstd: " + what);
    }

    static int le32(byte[] b, int off) {
        // Each byte is masked with 0xFF so a negative byte does not sign-extend over the higher
        // bytes.
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16)
                | ((b[off + 3] & 0xFF) << 24);
    }

    // ---------------- 解压状态 ----------------

    /**
     * 一帧的解析和解压状态。run 是整块进整块出，runTo 带 sink 按窗口吐。
     */
    private static final class Frame {
        // 帧头
        final byte[] src;
        /**
         * Content size from the header, or -1 when the header has no size field.
         */
        final long fcs;
        /**
         * How far back a match may reach; the constructor sets it to fcs for single-segment
         * frames.
         */
        final long window;
        final boolean checksum;

        /**
         * Read cursor into src; it starts just after the magic and ends just after the last block.
         */
        int pos;
        /**
         * Exclusive bound of the frame's bytes; every read is checked against it or against a
         * block end inside it.
         */
        final int end;
        // 字面量缓冲全期只用 [0, litLen)，构造时按最大尺寸拿好，省掉每块一次的分配
        byte[] lit = new byte[BLOCK_MAX];
        /**
         * Number of valid bytes in lit for the current block; sequences takes its literal runs
         * from [0, litLen).
         */
        int litLen;
        // 上一块的表和重复偏移，跨块沿用
        Fse ll, of, ml;
        /**
         * Kept so a treeless literals section (type 3) can reuse the last tree read.
         */
        Huf huf;
        /**
         * Repeat offsets, most recent first; the starting values 1, 4, 8 are the ones the zstd
         * format defines.
         */
        final int[] rep = {1, 4, 8};
        // 输出：run 模式一整块，runTo 模式只留一个窗口
        byte[] out;
        /**
         * Next write index into out; in streaming mode it counts only the bytes still held in the
         * buffer.
         */
        int op;
        Sink sink;
        /**
         * Bytes already passed to the sink; done + op is the total produced so far.
         */
        long done;

        Frame(byte[] src, int off, int len) throws IOException {
            this.src = src;
            this.end = off + len;
            this.pos = off;
            // Six bytes covers the four magic bytes, the descriptor byte and at least one more
            // header byte before anything is indexed.
            if (len < 6 || le32(src, off) != MAGIC) throw bad("not a zstd frame");
            int fhd = src[pos + 4] & 0xFF;
            pos += 5;
            int fcsFlag = fhd >> 6;
            boolean singleSegment = (fhd & 0x20) != 0;
            if ((fhd & 0x08) != 0) throw bad("reserved bit set");
            checksum = (fhd & 0x04) != 0;
            // Dictionary ID field width picked from the low two bits: 0, 1, 2 or 4 bytes.
            int didSize = (fhd & 3) == 0 ? 0 : (fhd & 3) == 1 ? 1 : (fhd & 3) == 2 ? 2 : 4;
            // Flag 0 means no size field unless the frame is single-segment, which forces a 1-byte
            // field; flags 1, 2 and 3 give 2, 4 and 8 bytes.
            int fcsSize = fcsFlag == 0 ? (singleSegment ? 1 : 0) : 1 << fcsFlag;
            // Summed as long so an off near Integer.MAX_VALUE cannot wrap the bound check.
            if ((long) pos + (singleSegment ? 0 : 1) + didSize + fcsSize > end) throw bad("frame header past the end");
            long window = 0;
            if (!singleSegment) {
                // The window byte holds an exponent in its high five bits and an eighths mantissa
                // in its low three; for 0x21 the exponent is 4 and the mantissa 1, so 16384 + 2048
                // = 18432 bytes.
                window = 1L << (10 + (src[pos++] & 0xFF) / 8);
                window += window / 8 * ((src[pos - 1] & 0xFF) % 8);
            }
            long dictId = 0;
            for (int i = 0; i < didSize; i++) dictId |= (long) (src[pos + i] & 0xFF) << (8 * i);
            pos += didSize;
            // Any nonzero dictionary ID is rejected, since these tables have no dictionary content
            // to start from.
            if (dictId != 0) throw bad("needs a dictionary");
            long size = 0;
            for (int i = 0; i < fcsSize; i++) size |= (long) (src[pos + i] & 0xFF) << (8 * i);
            pos += fcsSize;
            if (pos > end) throw bad("frame header past the end");
            // A 2-byte field stores the size minus 256, so a stored 0 means 256 bytes; 1-, 4- and
            // 8-byte fields store it as is.
            if (fcsSize == 0) size = -1;
            else if (fcsSize == 2) size += 256;
            fcs = size;
            // Single-segment frames have no window byte, and matches may reach back over the whole
            // content.
            this.window = singleSegment ? fcs : window;
        }

        /** 流式解压：输出经 sink 分段交出，返回解出的总字节数。 */
        long runTo(Sink sink) throws IOException {
            this.sink = sink;
            // 缓冲留一个窗口给匹配往回查，再加两块的余量
            long keep = Math.min(window, fcs < 0 ? window : fcs) + 2L * BLOCK_MAX;
            // The 16-byte margin keeps the array size below the VM's limit.
            if (keep > Integer.MAX_VALUE - 16) throw bad(WINDOW_TOO_LARGE);
            out = new byte[(int) keep];
            // body returns null in streaming mode; the bytes still held in out are flushed just
            // below.
            body(-1);
            // Final hand-off of the retained tail; it has len 0 when the frame ends right after a
            // flush, as the Sink contract allows.
            sink.accept(out, 0, op);
            done += op;
            // done now counts every byte produced, so it can be checked against the header size.
            if (fcs >= 0 && done != fcs) throw bad("content is " + done + " 字节，文件头显示 " + fcs);
            return done;
        }

        // ---------------- 一帧 ----------------

        byte[] run(long contentLimit) throws IOException {
            // 按 fcs 起步时最多先分配 1 MB，后面按需扩（不超过 fcs）；
            // 有 contentLimit 且更小时，只分配到 contentLimit 再多一块；
            // 两者都没有就先按 1 MB 起步，后面按需扩
            long cap = fcs < 0 ? -1 : Math.min(fcs, 1 << 20);
            // A limit of 100 with fcs 1 MB gives 100 + 131072 bytes, enough for the block that
            // crosses the limit without growing.
            if (contentLimit >= 0 && (cap < 0 || contentLimit + BLOCK_MAX < cap)) cap = contentLimit + BLOCK_MAX;
            if (cap < 0) cap = 1 << 20;
            if (cap > Integer.MAX_VALUE - 16) throw bad("content too large to read into memory");
            out = new byte[(int) cap];
            return body(contentLimit);
        }

        private byte[] body(long contentLimit) throws IOException {
            // One block per pass, until the block flagged last or until contentLimit is reached.
            while (true) {
                // 块头 3 字节
                if (pos + 3 > end) throw bad("block header past the end");
                // Three little-endian bytes: bit 0 is the last flag, bits 1-2 the type, the rest
                // the size; 0x21 is a last raw block of 4 bytes.
                int bh = (src[pos] & 0xFF) | ((src[pos + 1] & 0xFF) << 8) | ((src[pos + 2] & 0xFF) << 16);
                pos += 3;
                boolean last = (bh & 1) != 0;
                int type = (bh >> 1) & 3;
                int size = bh >>> 3;
                if (type == 0) {
                    if (pos + size > end) throw bad("raw block past the end");
                    // room must run before each write, since it may grow out or flush older output
                    // to the sink.
                    room(size);
                    System.arraycopy(src, pos, out, op, size);
                    op += size;
                    pos += size;
                } else if (type == 1) {
                    if (pos + 1 > end) throw bad("RLE block past the end");
                    room(size);
                    // For an RLE block size is the repeat count, and only the single byte to
                    // repeat is stored.
                    Arrays.fill(out, op, op + size, src[pos]);
                    op += size;
                    pos++;
                } else if (type == 2) {
                    // A compressed block may not exceed 128 KiB of input.
                    if (size > BLOCK_MAX || pos + size > end) throw bad("compressed block too large or past the end");
                    block(pos, pos + size);
                    pos += size;
                } else throw bad("reserved block type");
                if (last) {
                    // 流式模式的收尾和大小核对交给 runTo
                    if (sink != null) return null;
                    if (fcs >= 0 && op != fcs)
                        throw bad("content is " + op + " 字节，文件头显示 " + fcs);
                    // Returns the buffer itself when it is exactly full, avoiding one copy.
                    if (op == out.length) return out;
                    return Arrays.copyOf(out, op);
                }
                // 解够 contentLimit 就提前交出
                if (contentLimit >= 0 && op >= contentLimit) return Arrays.copyOf(out, op);
            }
        }

        /** run 模式按需扩容；runTo 模式先把窗口之前的输出交给 sink，只留一个窗口。 */
        private void room(int size) throws IOException {
            // Fast path when the write still fits in the buffer.
            if ((long) op + size <= out.length) return;
            if (sink == null) {
                if (fcs >= 0 && (long) op + size > fcs) throw bad("content larger than the header says");
                // Doubles the buffer, or grows to the exact need if that is larger, then caps it
                // at fcs; 1 MiB with fcs 1.5 MiB becomes 1.5 MiB.
                long max = Math.max(2L * out.length, (long) op + size);
                if (fcs >= 0) max = Math.min(max, fcs);
                if (max > Integer.MAX_VALUE - 16) throw bad("content too large to read into memory");
                out = Arrays.copyOf(out, (int) max);
                return;
            }
            // Only the last window bytes can be referenced by later matches, so everything before
            // them is flushed and the tail moved to the front.
            int keep = (int) Math.min(op, window);
            sink.accept(out, 0, op - keep);
            done += op - keep;
            // Source and target overlap here, which System.arraycopy handles as if through a
            // temporary copy.
            System.arraycopy(out, op - keep, out, 0, keep);
            op = keep;
            if (fcs >= 0 && done + op + size > fcs) throw bad("content larger than the header says");
            // The buffer holds a window plus two blocks, so a normal block fits once older bytes
            // are flushed; anything larger is rejected.
            if ((long) op + size > out.length) throw bad("a block larger than the buffer");
        }

        // ---------------- 一块 ----------------

        private void block(int from, int bend) throws IOException {
            // literals returns the offset where the sequences section of the same block begins.
            sequences(literals(from, bend), bend);
        }

        private int literals(int from, int bend) throws IOException {
            if (from >= bend) throw bad("empty block");
            int b0 = src[from] & 0xFF;
            int type = b0 & 3;
            int sizeF = (b0 >> 2) & 3;
            int size, csize, streams, hdr;
            if (type == 0 || type == 1) {
                // raw 和 RLE 只有「实际字节数」、没有分四路
                if ((b0 & 4) == 0) { size = b0 >> 3; hdr = 1; }
                else if (sizeF == 1) {
                    if (from + 2 > bend) throw bad("literals header past the block");
                    // Size format 1: a 12-bit size over two bytes.
                    size = (b0 >> 4) + ((src[from + 1] & 0xFF) << 4); hdr = 2;
                }
                else {
                    if (from + 3 > bend) throw bad("literals header past the block");
                    // Size format 3: a 20-bit size over three bytes.
                    size = (b0 >> 4) + ((src[from + 1] & 0xFF) << 4) + ((src[from + 2] & 0xFF) << 12); hdr = 3;
                }
                if (size > BLOCK_MAX) throw bad("literals too large");
                if (type == 0) {
                    if (from + hdr + size > bend) throw bad("raw literals past the block");
                    System.arraycopy(src, from + hdr, lit, 0, size);
                } else {
                    if (from + hdr + 1 > bend) throw bad("RLE literals past the block");
                    Arrays.fill(lit, 0, size, src[from + hdr]);
                }
                litLen = size;
                // A raw section is followed by its bytes; an RLE section takes only the one byte
                // it repeats.
                return from + hdr + (type == 0 ? size : 1);
            } else {
                // Compressed sections have a 3-, 4- or 5-byte header holding both the regenerated
                // and the compressed size.
                if (sizeF <= 1) hdr = 3;
                else if (sizeF == 2) hdr = 4;
                else hdr = 5;
                if (from + hdr > bend) throw bad("literals header past the block");
                long b = 0;
                for (int i = 0; i < hdr; i++) b |= (long) (src[from + i] & 0xFF) << (8 * i);
                // With a 3-byte header the sizes are 10 bits each, and size format 0 alone means a
                // single Huffman stream.
                if (hdr == 3) { size = (int) ((b >> 4) & 0x3FF); csize = (int) ((b >> 14) & 0x3FF); streams = sizeF == 0 ? 1 : 4; }
                else if (hdr == 4) { size = (int) ((b >> 4) & 0x3FFF); csize = (int) ((b >> 18) & 0x3FFF); streams = 4; }
                else { size = (int) ((b >> 4) & 0x3FFFF); csize = (int) ((b >> 22) & 0x3FFFF); streams = 4; }
                if (size > BLOCK_MAX) throw bad("literals too large");
                from += hdr;
                int litEnd = from + csize;
                if (litEnd > bend) throw bad("compressed literals past the block");
                if (type == 2) {
                    // used receives the length of the tree description so decoding starts after
                    // it.
                    int[] used = new int[1];
                    huf = Huf.read(src, from, litEnd, used);
                    from += used[0];
                } else if (huf == null) throw bad("treeless literals without an earlier tree");
                if (streams == 1) {
                    huf.stream(src, from, litEnd, lit, 0, size);
                } else {
                    if (from + 6 > litEnd) throw bad("no jump table");
                    int s1 = u16(from), s2 = u16(from + 2), s3 = u16(from + 4);
                    from += 6;
                    // Streams 1-3 each yield ceil(size/4) bytes and stream 4 the rest: size 10
                    // gives 3, 3, 3 and 1.
                    int seg = (size + 3) / 4, last = size - 3 * seg;
                    // A too-small size makes last negative: size 1 gives seg 1 and last -2.
                    if (last < 0 || from + s1 + s2 + s3 > litEnd) throw bad("bad jump table");
                    huf.stream(src, from, from + s1, lit, 0, seg);
                    huf.stream(src, from + s1, from + s1 + s2, lit, seg, seg);
                    huf.stream(src, from + s1 + s2, from + s1 + s2 + s3, lit, 2 * seg, seg);
                    huf.stream(src, from + s1 + s2 + s3, litEnd, lit, 3 * seg, last);
                }
                litLen = size;
                return litEnd;
            }
        }

        private int u16(int off) {
            return (src[off] & 0xFF) | ((src[off + 1] & 0xFF) << 8);
        }

        /**
         * pos is a one-element in/out cursor; mode 0 uses the predefined distribution, 1 a single
         * symbol, 2 a table described in the block, 3 the previous block's table.
         */
        private Fse table(int mode, int[] pos, int end, short[] def, int defLog, int maxSym, int maxLog, Fse reuse, String name) throws IOException {
            switch (mode) {
                // def.length serves as the symbol count, so every entry of the predefined array
                // takes part.
                case 0: return Fse.build(def, def.length, defLog);
                case 1:
                    if (pos[0] >= end) throw bad(name + " RLE past the block");
                    int sym = src[pos[0]++] & 0xFF;
                    // An RLE symbol above the code range would index past the base and bit tables
                    // later.
                    if (sym > maxSym) throw bad(name + " RLE symbol " + sym);
                    return Fse.rle(sym);
                case 2:
                    int[] used = new int[1];
                    Fse t = Fse.read(src, pos[0], end, maxSym, maxLog, used);
                    pos[0] += used[0];
                    return t;
                default:
                    // Repeat mode needs a table from an earlier block of this frame.
                    if (reuse == null) throw bad(name + " 重复了不存在的表");
                    return reuse;
            }
        }

        private void sequences(int from, int bend) throws IOException {
            if (from >= bend) throw bad("no sequences section");
            int count;
            int b0 = src[from++] & 0xFF;
            // Counts below 128 fit in one byte; bytes 0x81 0x10 give 256 + 16 = 272; a leading 255
            // adds a 16-bit value to 0x7F00.
            if (b0 < 128) count = b0;
            else if (b0 < 255) {
                if (from >= bend) throw bad("sequence count past the block");
                count = ((b0 - 128) << 8) + (src[from++] & 0xFF);
            }
            else {
                if (from + 2 > bend) throw bad("sequence count past the block");
                count = 0x7F00 + (src[from] & 0xFF) + ((src[from + 1] & 0xFF) << 8);
                from += 2;
            }

            // A block without sequences emits its literals unchanged.
            if (count == 0) {
                // 没序列就是把字面量全部输出
                room(litLen);
                System.arraycopy(lit, 0, out, op, litLen);
                op += litLen;
                return;
            }
            if (from >= bend) throw bad("no compression modes");
            int modes = src[from++] & 0xFF;
            // Bits 7-6, 5-4 and 3-2 hold the literal-length, offset and match-length modes; bits
            // 1-0 must be zero.
            if ((modes & 3) != 0) throw bad("reserved sequence mode bits");

            int[] pos = {from};
            // The tables are read in literal-length, offset, match-length order, each with its own
            // largest symbol and accuracy limit.
            ll = table(modes >> 6, pos, bend, LL_DEF, 6, 35, 9, ll, "literal lengths");
            of = table((modes >> 4) & 3, pos, bend, OF_DEF, 5, 31, 8, of, "offsets");
            ml = table((modes >> 2) & 3, pos, bend, ML_DEF, 6, 52, 9, ml, "match lengths");

            BackBits bs = new BackBits(src, pos[0], bend);
            // Initial states are read in the order literal length, offset, match length.
            int ls = bs.read(ll.log), os = bs.read(of.log), ms = bs.read(ml.log);
            int litPos = 0;
            for (int i = 0; i < count; i++) {
                int litC = ll.sym[ls], ofc = of.sym[os], mlc = ml.sym[ms];
                if (ofc > 31) throw bad("offset code " + ofc);
                // The extra bits come in the order offset, match length, literal length; code 5
                // with extra 2 gives 34.
                long offset = (1L << ofc) + bs.read(ofc);
                int mlen = ML_BASE[mlc] + bs.read(ML_BITS[mlc]);
                int llen = LL_BASE[litC] + bs.read(LL_BITS[litC]);

                long mo;
                // Values above 3 carry a new offset of value minus 3 (34 gives 31), which shifts
                // into the repeat list.
                if (offset > 3) {
                    mo = offset - 3;
                    rep[2] = rep[1]; rep[1] = rep[0]; rep[0] = (int) mo;
                } else {
                    // With no literals the repeat index moves up one: value 1 then picks rep[1],
                    // and value 3 picks rep[0] - 1.
                    int idx = (int) offset - 1 + (llen == 0 ? 1 : 0);
                    mo = idx == 0 ? rep[0] : idx == 3 ? rep[0] - 1L : rep[idx];
                    // 直接沿用 rep[0] 时重复偏移表不动
                    if (idx != 0) {
                        if (idx != 1) rep[2] = rep[1];
                        rep[1] = rep[0]; rep[0] = (int) mo;
                    }
                }
                // 最后一个序列之后不再更新状态
                if (i + 1 < count) {
                    ls = ll.base[ls] + bs.read(ll.bits[ls]);
                    ms = ml.base[ms] + bs.read(ml.bits[ms]);
                    os = of.base[os] + bs.read(of.bits[os]);
                }

                // Each sequence takes its literal run from lit in order, so the runs together may
                // not exceed litLen.
                if (litPos + llen > litLen) throw bad("sequence takes more literals than the block has");
                // Reserved once for both the literal run and the match.
                room(llen + mlen);
                System.arraycopy(lit, litPos, out, op, llen);
                litPos += llen;
                op += llen;
                // The match must start within bytes already in out; in streaming mode these are
                // the retained window.
                if (mo <= 0 || mo > op) throw bad("match offset " + mo + " 在启动前");
                int mstart = (int) (op - mo);
                // 重叠（mo < mlen）时只能一个字节一个字节来
                if (mo >= mlen) {
                    System.arraycopy(out, mstart, out, op, mlen);
                    op += mlen;
                } else {
                    // Overlap must repeat freshly written bytes: mo 1 and mlen 4 copies the last
                    // byte four times.
                    for (int k = 0; k < mlen; k++) out[op++] = out[mstart + k];
                }
            }
            // Every bit of the sequence stream must be consumed exactly.
            if (bs.p != 0) throw bad("sequence stream not used up");
            // Literals left after the last sequence follow its match.
            room(litLen - litPos);
            System.arraycopy(lit, litPos, out, op, litLen - litPos);
            op += litLen - litPos;
        }
    }

    // ---------------- 后向位流 ----------------

    /** zstd 的位流从块尾往前读，末字节最高位那个 1 是结束标记。 */
    private static final class BackBits {
        final byte[] b;
        final int start, end;
        long p; // 还没读的位数，即下一次读的位置（相对 start）

        BackBits(byte[] b, int start, int end) throws IOException {
            this.b = b;
            this.start = start;
            this.end = end;
            if (end <= start) throw bad("empty bit stream");
            int last = b[end - 1] & 0xFF;
            if (last == 0) throw bad("bit stream without its end mark");
            // The highest set bit of the last byte is the end mark and is excluded: for 0x05 the
            // mark is bit 2, so p is (length - 1) * 8 + 2.
            p = (long) (end - start - 1) * 8 + (31 - Integer.numberOfLeadingZeros(last));
        }

        /** 从第 pos 字节起取 8 字节拼成小端 64 位；越过结尾的部分补 0。 */
        private long word(long pos) {
            long r = 0;
            for (int i = 7; i >= 0; i--) {
                long at = start + pos + i;
                // Built from the highest byte down, so byte pos + i lands at bit 8 * i; bytes past
                // end read as zero.
                r = (r << 8) | (at < end ? b[(int) at] & 0xFFL : 0);
            }
            return r;
        }

        int peek(int n) {
            if (n == 0) return 0;
            long q = p - n;
            // q is the bit index of the field's lowest bit; the byte at q >> 3 is loaded and
            // shifted by q & 7.
            if (q >= 0) return (int) (word(q >> 3) >>> (q & 7) & ((1L << n) - 1));
            // 快到开头，剩的不够 n 位，低位补 0
            long left = p;
            if (left <= 0) return 0;
            long w = word(0) & ((1L << left) - 1);
            // Fewer than n bits are left: with p 3 and n 5 the three remaining bits are shifted
            // left by 2.
            return (int) w << (-q);
        }

        int read(int n) {
            int v = peek(n);
            // p may go below zero; callers test that with overflowed or with a final p == 0 check.
            p -= n;
            return v;
        }

        boolean overflowed() {
            // Huf.read uses this to notice that the weight stream has run out.
            return p < 0;
        }
    }

    // ---------------- FSE ----------------

    /** 解压状态机。每格记了：出什么符号、从哪个基数开始、再读几位补。 */
    private static final class Fse {
        /**
         * Accuracy log; states run from 0 to 2^log - 1 and the first state is read as log bits.
         */
        final int log;
        final int[] sym, base;

        final int[] bits;

        Fse(int log, int[] sym, int[] bits, int[] base) {
            this.log = log;
            this.sym = sym;
            this.bits = bits;
            this.base = base;
        }

        /** 符号按 step 撒，一遍归位必然填满；每符号的格子按次序就是结束状态从小到大。 */
        static Fse build(short[] norm, int maxSym, int log) throws IOException {
            int size = 1 << log, mask = size - 1;
            int[] sym = new int[size], bits = new int[size], base = new int[size];
            int[] next = new int[maxSym];
            int high = mask;
            for (int s = 0; s < maxSym; s++) {
                // Symbols with a -1 count each take one cell from the top of the table, and their
                // next count starts at 1.
                if (norm[s] == -1) { sym[high--] = s; next[s] = 1; }
                else next[s] = norm[s];
            }
            // For 64 cells the step is 32 + 8 + 3 = 43; it is odd, so the walk visits every cell
            // once.
            int step = (size >> 1) + (size >> 3) + 3, pos = 0;
            for (int s = 0; s < maxSym; s++) {
                for (int i = 0; i < norm[s]; i++) {
                    sym[pos] = s;
                    // Cells already taken by -1 symbols are skipped.
                    do { pos = (pos + step) & mask; } while (pos > high);
                }
            }
            // A valid distribution fills exactly the non-reserved cells, bringing pos back to 0.
            if (pos != 0) throw bad("FSE table does not fill");
            for (int i = 0; i < size; i++) {
                int s = sym[i];
                int n = next[s]++;
                int nb = log - (31 - Integer.numberOfLeadingZeros(n));
                bits[i] = nb;
                // A symbol's n-th cell reads enough bits to bring n back up to the table size:
                // with 64 cells and n = 5, nb is 4 and base is 80 - 64 = 16.
                base[i] = (n << nb) - size;
            }
            return new Fse(log, sym, bits, base);
        }

        static Fse rle(int symbol) {
            // Log 0 makes each read(0) return 0, so the state stays at its one cell.
            return new Fse(0, new int[]{symbol}, new int[1], new int[1]);
        }

        /** 读 FSE 表描述（前向位流），header[0] 回填描述用掉的字节数。 */
        static Fse read(byte[] src, int from, int end, int maxSym, int maxLog, int[] header) throws IOException {
            long bit = 0;
            int nbBits = fwd(src, from, end, bit, 4);
            // The first 4 bits plus 5 give the accuracy log, so 0 means 32 states.
            int log = nbBits + 5;
            if (log > maxLog) throw bad("FSE accuracy " + log + " 覆盖 " + maxLog);
            bit += 4;
            // The first count is read with log + 1 bits, shrinking as the remaining total falls.
            nbBits += 6;
            int accuracy = 1 << log;
            // Starting one above the accuracy lets the loop end when exactly 1 remains.
            int remaining = accuracy + 1;
            short[] norm = new short[maxSym + 1];
            int sym = 0;
            boolean prevWasZero = false;
            while (remaining > 1 && sym <= maxSym) {
                // 上一个计数为 0 时，后面跟着 2 位一组的补零个数，3 表示还有下一组
                if (prevWasZero) {
                    int n, z = 0;
                    do {
                        n = fwd(src, from, end, bit, 2);
                        bit += 2;
                        z += n;
                    } while (n == 3);
                    sym += z;
                    if (sym > maxSym) throw bad("FSE zeros past the last symbol");
                }
                int count;
                {
                    int left = accuracy * 2 - 1 - remaining;
                    int v = fwd(src, from, end, bit, nbBits);
                    int maskedShort = v & (accuracy - 1);
                    // With accuracy 32 and remaining 33, left is 30; low five bits below 30 use 5
                    // bits, otherwise the sixth bit is used and full values of 32 or more have
                    // left taken off.
                    if (maskedShort < left) {
                        count = maskedShort;
                        bit += nbBits - 1;
                    } else {
                        int full = v & (2 * accuracy - 1);
                        count = full >= accuracy ? full - left : full;
                        bit += nbBits;
                    }
                }
                // Stored values are count + 1, so 0 becomes -1, the code for a probability below
                // one.
                count--;
                // A -1 count still takes one state, hence the absolute value.
                remaining -= Math.abs(count);
                norm[sym++] = (short) count;
                prevWasZero = count == 0;
                // Fewer states remaining need fewer bits for the next count.
                while (remaining < accuracy) {
                    accuracy >>= 1; nbBits--;
                }
            }
            if (remaining != 1) throw bad("FSE counts do not add up");
            // Bits used, rounded up to whole bytes.
            header[0] = (int) ((bit + 7) >> 3);
            if (from + header[0] > end) throw bad("FSE description past its end");
            // sym is the number of symbols described; the rest count as zero.
            return build(norm, sym, log);
        }

        // 另一套顺序读（从头往后），表描述用它；后向位流在 BackBits，别搞混
        private static int fwd(byte[] b, int from, int end, long bit, int n) {
            int byteOff = (int) (bit >> 3), bitOff = (int) (bit & 7), r = 0;
            for (int i = 0; i < 4; i++) {
                int at = from + byteOff + i;
                // Four bytes from the one holding bit are assembled little-endian; bytes past end
                // read as zero.
                r |= (at < end ? b[at] & 0xFF : 0) << (8 * i);
            }
            return (int) ((r >>> bitOff) & ((1L << n) - 1));
        }
    }

    // ---------------- 霍夫曼（字面量） ----------------

    private static final class Huf {
        final int log;
        final int[] sym, bits;

        Huf(int log, int[] sym, int[] bits) {
            this.log = log;
            this.sym = sym;
            this.bits = bits;
        }

        /** 读霍夫曼树描述：权重要么经 FSE 压过，要么直接 4 位一个；consumed[0] 回填用掉的字节数。 */
        static Huf read(byte[] src, int from, int end, int[] consumed) throws IOException {
            if (from >= end) throw bad("no Huffman tree");
            int byte0 = src[from] & 0xFF;
            int[] w = new int[256];
            int wn;
            if (byte0 < 128) {
                // 权重本身得先过一遍 FSE 解
                int end2 = from + 1 + byte0;
                if (end2 > end) throw bad("Huffman weights past the block");
                int[] u = new int[1];
                // Weights are at most 11, and their FSE table may not exceed log 6.
                Fse t = Fse.read(src, from + 1, end2, 255, 6, u);
                BackBits bs = new BackBits(src, from + 1 + u[0], end2);
                // Two states take turns over the same bit stream, one weight each.
                int a = bs.read(t.log), c = bs.read(t.log);
                wn = 0;
                boolean ended = false;
                while (wn < 255) {
                    w[wn++] = t.sym[a];
                    int step = t.bits[a];
                    a = t.base[a] + bs.read(step);
                    // When a state update runs past the stream start, the other state's symbol is
                    // the final weight.
                    if (bs.overflowed()) { w[wn++] = t.sym[c]; ended = true; break; }
                    if (wn >= 255) throw bad("too many Huffman weights");
                    w[wn++] = t.sym[c];
                    step = t.bits[c];
                    c = t.base[c] + bs.read(step);
                    if (bs.overflowed()) { w[wn++] = t.sym[a]; ended = true; break; }
                }
                // 255 个权重读完位流还没用完
                if (!ended) throw bad("too many Huffman weights");
                consumed[0] = byte0 + 1;
            } else {
                // Otherwise byte0 - 127 weights follow directly, two per byte, high nibble first.
                wn = byte0 - 127;
                int end2 = from + 1 + (wn + 1) / 2;
                if (end2 > end) throw bad("Huffman weights past the block");
                for (int i = 0; i < wn; i++) {
                    int v = src[from + 1 + i / 2] & 0xFF;
                    w[i] = i % 2 == 0 ? v >> 4 : v & 0xF;
                }
                consumed[0] = end2 - from;
            }

            // 最后一个符号的权重不写出来，由把总和补满为 2 的幂反推
            long sum = 0;
            for (int i = 0; i < wn; i++) {
                if (w[i] > 11) throw bad("Huffman weight " + w[i]);
                // Weight w adds 2^(w-1); weight 0 means the symbol does not occur.
                if (w[i] > 0) sum += 1L << (w[i] - 1);
            }
            if (sum == 0) throw bad("empty Huffman tree");
            int hi = Long.numberOfLeadingZeros(sum);
            int log = 64 - hi;
            long left = (1L << log) - sum;
            // The missing last weight must bring the sum up to the next power of two: sum 6 gives
            // log 3, left 2, and a last weight of 2.
            if (Long.bitCount(left) != 1) throw bad("Huffman weights do not complete a tree");
            if (wn >= w.length) throw bad("too many Huffman weights");
            w[wn++] = 64 - Long.numberOfLeadingZeros(left);
            if (log > 11) throw bad("Huffman tree deeper than 11");

            // 按权重建规范霍夫曼解码表
            int[] count = new int[66 - hi];
            for (int i = 0; i < wn; i++) count[w[i]]++;
            int[] first = new int[count.length];
            int code = 0;
            for (int len = 1; len <= log; len++) {
                first[len] = code;
                // Cells are handed out by ascending weight; a weight-w symbol takes 2^(w-1)
                // consecutive cells starting at first[w].
                code += count[len] << (len - 1);
            }
            int[] sym = new int[1 << log], bits = new int[1 << log];
            for (int i = 0; i < wn; i++) {
                int len = w[i];
                if (len == 0) continue;
                int c = 1 << (len - 1);
                for (int k = first[len]; k < first[len] + c; k++) {
                    sym[k] = i;
                    // Code length is log + 1 - weight: with log 3, a weight-3 symbol uses 1 bit.
                    bits[k] = (log + 1) - len;
                }
                first[len] += c;
            }
            return new Huf(log, sym, bits);
        }

        void stream(byte[] src, int from, int end, byte[] to, int toOff, int count) throws IOException {
            BackBits bs = new BackBits(src, from, end);
            for (int i = 0; i < count; i++) {
                // The next log bits index the table directly; only the code's real length is
                // consumed after.
                int code = bs.peek(log);
                to[toOff + i] = (byte) sym[code];
                bs.p -= bits[code];
            }
            // A stream must end exactly at its start marker, with no bits left over.
            if (bs.p != 0) throw bad("Huffman stream not used up");
        }
    }

    // ---------------- 表 ----------------

    private static final int[] LL_BASE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
            16, 18, 20, 22, 24, 28, 32, 40, 48, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536};
    /**
     * Literal length codes 0-15 are the length itself; higher codes add the listed number of extra
     * bits to the base.
     */
    private static final int[] LL_BITS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 2, 2, 3, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    /**
     * Both arrays are filled by the static block below for 53 match-length codes.
     */
    private static final int[] ML_BASE = new int[53];
    private static final int[] ML_BITS = new int[53];

    static {
        // 匹配长度码 0～31 直接就是 3 起的长度，32 号往后查表并带附加位
        for (int i = 0; i < 32; i++) ML_BASE[i] = i + 3;
        int[] base = {35, 37, 39, 41, 43, 47, 51, 59, 67, 83, 99, 131, 259, 515, 1027, 2051, 4099, 8195, 16387, 32771, 65539};
        int[] bitL = {1, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < 21; i++) {
            ML_BASE[i + 32] = base[i];
            ML_BITS[i + 32] = bitL[i];
        }
    }

    /**
     * Predefined distributions used by mode 0; -1 marks a below-one probability, and their
     * accuracy logs (6, 6, 5) are passed at the table call sites.
     */
    private static final short[] LL_DEF = {4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 1, 1, 1, 1, 1, -1, -1, -1, -1};
    private static final short[] ML_DEF = {1, 4, 3, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1};
    private static final short[] OF_DEF = {1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1};
}

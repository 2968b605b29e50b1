/*
 * Reads one level header from the stream in a fixed field order, keeping the name, the
 * description, a count byte and three flags. Each flag byte gates a short that is read only to
 * move past it, and several fixed fields are skipped the same way. A positive trailing page count
 * has an ExtraData built from the stream and not kept. Every read must stay in place so the next
 * record starts at the right byte.
 */
package com.obvilio.puzzle;

import com.obvilio.util.ResourceLoader;
import java.io.IOException;
import java.io.InputStream;

public final class PuzzleHeader
{
    public String name;
    public String description;
    public int count;
    public boolean firstFlag;
    public boolean secondFlag;
    public boolean thirdFlag;
    
    public PuzzleHeader(final InputStream inputStream) throws IOException {
        ResourceLoader.readShort(inputStream);
        ResourceLoader.readByte(inputStream);
        this.name = ResourceLoader.readString(inputStream);
        this.description = ResourceLoader.readString(inputStream);
        this.count = ResourceLoader.readByte(inputStream);
        if (this.firstFlag = (ResourceLoader.readByte(inputStream) != 0)) {
            ResourceLoader.readShort(inputStream);
        }
        if (this.secondFlag = (ResourceLoader.readByte(inputStream) != 0)) {
            ResourceLoader.readShort(inputStream);
        }
        ResourceLoader.readByte(inputStream);
        ResourceLoader.readByte(inputStream);
        if (this.thirdFlag = (ResourceLoader.readByte(inputStream) != 0)) {
            ResourceLoader.readShort(inputStream);
        }
        final short pageCount;
        if ((pageCount = ResourceLoader.readShort(inputStream)) > 0) {
            new ExtraData(inputStream, pageCount);
        }
    }
}

/*
 * Reads a binary sprite resource section by section into arrays and hands them all to one
 * SpriteData. Every section is a count followed by fixed-width records, so the read order must
 * match the file exactly. Image rectangles come in groups, and each group gets either one image
 * array per entry from the loader or one loader-built set for the whole group. The fields are
 * assigned only after the whole file is read, so a read failure returns no partially filled
 * sprite.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteLoader
{
    // returns the sprite data read from the given resource file.
    public static SpriteData load(String file, boolean separateImages, ImageLoader GLoader) throws Exception
    {
        if (GLoader==null)
            throw new IllegalArgumentException("Image Loader cannot be null");
        SpriteData tmpSprite = new SpriteData(separateImages);
        // Uses Class.getResourceAsStream, so file should start with '/'; a relative name would
        // resolve against String's package.
        DataInputStream is = new DataInputStream((new String()).getClass().getResourceAsStream(file));
        short[] FS2;
        short[] C2;
        short[] frworks;
        short[] preFS;
        short[] s4;
        short[] groupStarts;
        int[] s5;
        int[] s, s1, s2;
        try
        {
            // A leading short and a string are read only to move past them.
            is.readShort();
            is.readUTF();

            // The count is a signed byte, so at most 127 pairs; a larger value turns negative and
            // throws.
            FS2 = new short[ is.readByte() << 1 ];
            for(int i1 = 0; i1 < FS2.length / 2; i1++)
            {
                FS2[i1 << 1] = is.readShort();
                FS2[(i1 << 1) + 1] = is.readShort();
            }

            // Four slots per record; the second slot comes from a sign-extended byte.
            C2 = new short[ is.readShort() << 2 ];
            for(int j1 = 0; j1 < C2.length / 4; j1++)
            {
                C2[j1 << 2] = is.readShort();
                C2[(j1 << 2) + 1] = is.readByte();
                C2[(j1 << 2) + 2] = is.readShort();
                C2[(j1 << 2) + 3] = is.readShort();
            }

            // loading frames data
            frworks = new short[ is.readShort() ];
            // frworks is sized by its own count field, which must equal four times the total
            // entries of all frames.
            preFS = new short[ is.readShort() << 1 ];

            short k1 = 0;
            for(int t = 0; t < preFS.length / 2; t++)
            {
                // first and last index of the frame's entries in frworks
                preFS[t << 1] = k1;
                short subSiz = is.readShort();
                for(int l1 = 0; l1 < subSiz; l1++)
                {
                    frworks[k1++] = is.readShort();
                    frworks[k1++] = is.readShort();
                    frworks[k1++] = is.readShort();
                    frworks[k1++] = is.readByte();
                }
                // A first frame with 2 entries gives start 0 and end 7, and the next frame starts
                // at 8.
                preFS[(t << 1) + 1] = (short)(k1 - 1);
            }

            short rectCount = is.readShort();
            byte groupCount = is.readByte();
            s4 = new short[ rectCount << 2 ];
            short k2 = 0;
            // groupStarts holds running totals: groups of 3 and 2 rectangles start at 0 and 3.
            groupStarts = new short[ groupCount ];
            short groupStart = 0;
            for(int g = 0; g < groupCount; g++)
            {
                groupStarts[g] = groupStart;
                short entries = is.readShort();
                Image[][] images = new Image[entries][];
                for(int i2 = 0; i2 < entries; i2++)
                {
                    s4[k2++] = is.readShort();
                    s4[k2++] = is.readShort();
                    s4[k2++] = is.readShort();
                    s4[k2++] = is.readShort();
                    // In separate mode the loader is polled once per rectangle in file order, so
                    // its images must follow the same order.
                    if(separateImages)
                        images[i2] = GLoader.nextFrameImages();
                }
                groupStart += entries;
                if(separateImages)
                    tmpSprite.pc_C2.addElement(images);
                else
                    tmpSprite.pc_C2.addElement(GLoader.loadImages(file, g));
            }

            // Five ints per record: four shorts widened, then an int.
            s5 = new int[ is.readShort() * 5 ];
            for(int l2 = 0; l2 < s5.length / 5; l2++)
            {
                s5[5 * l2] = (int)is.readShort();
                s5[5 * l2 + 1] = (int)is.readShort();
                s5[5 * l2 + 2] = (int)is.readShort();
                s5[5 * l2 + 3] = (int)is.readShort();
                s5[5 * l2 + 4] = (int)is.readInt();
            }

            // Three ints per record: two shorts widened, then an int.
            s = new int[ is.readShort() * 3 ];
            for(int i4 = 0; i4 < s.length / 3; i4++)
            {
                s[3 * i4] = (int)is.readShort();
                s[3 * i4 + 1] = (int)is.readShort();
                s[3 * i4 + 2] = is.readInt();
            }

            s1 = new int[ is.readShort() * 3 ];
            for(int j4 = 0; j4 < s1.length / 3; j4++)
            {
                s1[3 * j4] = (int)is.readShort();
                s1[3 * j4 + 1] = (int)is.readShort();
                s1[3 * j4 + 2] = is.readInt();
            }
            // Same layout as the first five-slot section.
            s2 = new int[ is.readShort() * 5 ];
            for(int k4 = 0; k4 < s2.length / 5; k4++)
            {
                s2[5 * k4] = (int)is.readShort();
                s2[5 * k4 + 1] = (int)is.readShort();
                s2[5 * k4 + 2] = (int)is.readShort();
                s2[5 * k4 + 3] = (int)is.readShort();
                s2[5 * k4 + 4] = is.readInt();
            }
            // read but not kept
            short[] tail = new short[ is.readShort() << 1 ];
            // Read so that the whole file is consumed; nothing keeps it.
            for(int l4 = 0; l4 < tail.length / 2; l4++)
            {
                tail[l4 << 1] = is.readShort();
                tail[(l4 << 1) + 1] = is.readShort();
            }
        }
        catch(Exception e)
        {
            throw e;
        }
        finally
        {
            // Runs on success and on failure, so the resource stream is closed either way.
            is.close();
        }
        tmpSprite.imageSizes = FS2;
        tmpSprite.C2 = C2;
        tmpSprite.PreFS = preFS;
        tmpSprite.frameModules = frworks;
        tmpSprite.rects = s4;
        tmpSprite.C4 = s5;
        tmpSprite.C1 = s;
        tmpSprite.C5 = s1;
        tmpSprite.C3 = s2;
        tmpSprite.rectGroupStarts = groupStarts;
        return tmpSprite;
    }


}

/*
 * Holds one category record: id, parent, type, name, colour, a url, an enabled flag and a normal
 * and selected icon bitmap. Each constructor fills a different subset of these fields and leaves
 * the rest at Java defaults. Two constructors return at once and start a background thread that
 * reads each icon from the app's files directory or, if no cached file decodes, fetches it from
 * the image server and writes it back under that directory. Until that thread finishes, getIcon
 * and getIconSelected return null. The icon fields are volatile so that a value the thread assigns
 * is visible to readers on other threads.
 */
package jp.co.valrarel.digtaiwan.sqlite.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;

import jp.co.valrarel.digtaiwan.BuildConfig;
import jp.co.valrarel.digtaiwan.utility.Utilities;

public class Category {
    private int id;
    private int parent;
    private int type;
    /**
     * Packed ARGB value; the string constructors leave it 0, fully transparent, when no colour is
     * given.
     */
    private int color;
    private String name;
    /**
     * Only the icon-file-name constructor sets this; the others leave it null.
     */
    private String url;
    private volatile Bitmap icon;
    private volatile Bitmap iconSelected;
    private boolean enabled;

    /**
     * Both icons are decoded from drawable resources on the calling thread, so they are ready when
     * the constructor returns; url and enabled keep their defaults.
     */
    public Category(Context context, int id, int parent, int type, String name, int iconResource, int iconSelectResource, int color) {
        setId(id);
        setParent(parent);
        setType(type);
        setName(name);
        setIcon(BitmapFactory.decodeResource(context.getResources(), iconResource));
        setIconSelected(BitmapFactory.decodeResource(context.getResources(), iconSelectResource));
        setColor(color);
    }

    /**
     * color is hex digits without the '#': "FF0000" becomes "#FF0000", opaque red 0xFFFF0000.
     * Color.parseColor throws IllegalArgumentException for text it cannot parse, and that
     * exception leaves this constructor.
     */
    public Category(int id, int parent, int type, String name, String color) {
        setId(id);
        setParent(parent);
        setType(type);
        setName(name);
        if ( color != null) {
            setColor(Color.parseColor("#" + color));
        } else {
            setColor(0x00000000);
        }
    }

    /**
     * The colour is taken as an already packed int, with no parsing.
     */
    public Category(int id, int parent, int type, String name, int color) {
        setId(id);
        setParent(parent);
        setType(type);
        setName(name);
        setColor(color);
    }

    /**
     * Here the url field holds the icon file name. enabled is stored as given.
     */
    public Category(Context context, final int id, String name, String iconFileName, boolean enabled) {
        setId(id);
        setName(name);
        setUrl(iconFileName);
        setEnabled(enabled);

        // The thread runs after the constructor has returned, so a caller that reads the icon at
        // once sees null.
        new Thread() {
            @Override
            public void run() {
                Bitmap tempBitmap = null;
                File tempFile = new File(context.getFilesDir(), iconFileName);
                // Only a name whose canonical path lies under the files directory is read from
                // disk or saved. For any other name, such as one that climbs out with "..", the
                // image is fetched but not cached.
                boolean inFilesDir = isInFilesDir(context, tempFile);
                if (inFilesDir && tempFile.exists()) {
                    tempBitmap = BitmapFactory.decodeFile(tempFile.getPath());
                }
                if (tempBitmap != null) {
                    setIcon(tempBitmap);
                } else {
                    setIcon(Utilities.getBitmapFromURL(BuildConfig.IMAGE_URL + iconFileName));
                    if (inFilesDir) {
                        // For "cat/a/icon.png" the directory is "cat/a"; a name without "/" lies
                        // directly in the files directory.
                        String dir = iconFileName.substring(0, Math.max(0, iconFileName.lastIndexOf("/")));
                        File file = new File(context.getFilesDir(), dir);
                        if (file.exists() == false) {
                            file.mkdirs();
                        }
                        // Saves the fetched bitmap to the same path that is checked first next
                        // time, so later constructions read it from disk.
                        Utilities.saveBitmapToFile(tempFile, getIcon());
                    }
                }
            }
        }.start();
    }

    /**
     * parent, type and colour are set as in the five-argument string constructor. One thread loads
     * the normal icon and then the selected icon, one after the other.
     */
    public Category(Context context, final int id, final int parent, final int type, final String name
            , final String iconFileName, final String iconSelectFileName, final String color) {
        setId(id);
        setParent(parent);
        setType(type);
        setName(name);
        if(color != null) {
            setColor(Color.parseColor("#" + color));
        } else {
            setColor(0x00000000);
        }

        new Thread() {
            @Override
            public void run() {
                Bitmap tempBitmap = null;
                File tempFile = new File(context.getFilesDir(), iconFileName);
                boolean inFilesDir = isInFilesDir(context, tempFile);
                if (inFilesDir && tempFile.exists()) {
                    tempBitmap = BitmapFactory.decodeFile(tempFile.getPath());
                }
                if (tempBitmap != null) {
                    setIcon(tempBitmap);
                } else {
                    setIcon(Utilities.getBitmapFromURL(BuildConfig.IMAGE_URL + iconFileName));
                    if (inFilesDir) {
                        String dir = iconFileName.substring(0, Math.max(0, iconFileName.lastIndexOf("/")));
                        File file = new File(context.getFilesDir(), dir);
                        if (file.exists() == false) {
                            file.mkdirs();
                        }
                        Utilities.saveBitmapToFile(tempFile, getIcon());
                    }
                }

                // Reset before the second lookup. Without it, when the selected file is missing,
                // the normal icon's bitmap would still be held here and would be stored as the
                // selected icon.
                tempBitmap = null;
                tempFile = new File(context.getFilesDir(), iconSelectFileName);
                inFilesDir = isInFilesDir(context, tempFile);
                if (inFilesDir && tempFile.exists()) {
                    tempBitmap = BitmapFactory.decodeFile(tempFile.getPath());
                }
                if (tempBitmap != null) {
                    setIconSelected(tempBitmap);
                } else {
                    setIconSelected(Utilities.getBitmapFromURL(BuildConfig.IMAGE_URL + iconSelectFileName));
                    if (inFilesDir) {
                        String dir = iconSelectFileName.substring(0, Math.max(0, iconSelectFileName.lastIndexOf("/")));
                        File file = new File(context.getFilesDir(), dir);
                        if (file.exists() == false) {
                            file.mkdirs();
                        }
                        Utilities.saveBitmapToFile(tempFile, getIconSelected());
                    }
                }
            }
        }.start();
    }

    /**
     * enabled is true only for the exact string "active"; null or any other value gives false.
     * Type, colour and icons keep their defaults.
     */
    public Category(int id, int parent, String name, String displayStatus) {
        setId(id);
        setParent(parent);
        setName(name);
        setEnabled("active".equals(displayStatus));
    }

    /**
     * The separator is appended so that a sibling directory whose name starts the same way
     * (".../files2/x" against ".../files") does not match. The files directory itself, for an
     * empty name, fails the test as well. An IOException while resolving paths returns false, so
     * the file is then neither read nor cached.
     */
    private static boolean isInFilesDir(Context context, File file) {
        try {
            String base = context.getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setIconSelected(Bitmap iconSelected) {
        this.iconSelected = iconSelected;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public int getParent() {
        return parent;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Bitmap getIconSelected() {
        return iconSelected;
    }

    public int getColor() {
        return color;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

package jp.zallalix.android.birthday;

import android.graphics.Bitmap;

/**
 * One contact with its birthday ("yyyy-MM-dd", or null when it has none) and face image.
 */
public class Contact {
    private static int nextId = 0;

    private final int id;
    private final String name;
    private final String birthday;
    private final Bitmap faceimage;

    public Contact(String name, String birthday, Bitmap faceimage) {
        this.id = nextId++;
        this.name = name;
        this.birthday = birthday;
        this.faceimage = faceimage;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBirthday() {
        return birthday;
    }

    public Bitmap getFaceimage() {
        return faceimage;
    }
}

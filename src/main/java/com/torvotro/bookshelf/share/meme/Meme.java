/*
 * Describes one purchasable meme: its image, name, text color, price, store SKU and whether the
 * user owns it. All values are set in the constructor. The description field has no constructor
 * argument and no getter, so it stays null.
 */
package com.torvotro.bookshelf.share.meme;

import android.graphics.Bitmap;

public class Meme {

    private Bitmap image;
    private String name;
    private String description;
    private State state;
    private String textColor;
    private int price;
    private String sku;

    public enum State{
        OWNED,
        NOT_OWNED
    }

    public Meme(Bitmap image, String name, State state, String textColor, int price, String sku){
        this.image = image;
        this.name = name;
        this.state = state;
        this.textColor = textColor;
        this.price = price;
        this.sku = sku;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }
}

/*
 * Builds a menu item from a JSON object in which every key is optional. Type and action arrive as
 * ordinal indexes into their enums, and color arrives as a string parsed into an ARGB int. A null
 * input, or a JSONException from a key of the wrong kind, yields null instead of a partly filled
 * item.
 */
package it.h3g.mobileticketing;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

class MenuObject {
    private Type type;
    private int span;
    /**
     * Stays 0, fully transparent, when no color key is given.
     */
    private int color;
    private String title;
    private String message;
    private GoAction action;
    private int x;
    private int y;

    static MenuObject fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            MenuObject menuObject = new MenuObject();

            // getInt also accepts numeric strings such as "2"; a non-numeric value throws
            // JSONException, and the whole parse then returns null.
            if (jsonObject.has("type")) {
                menuObject.setType(jsonObject.getInt("type"));
            }

            if (jsonObject.has("span")) {
                menuObject.setSpan(jsonObject.getInt("span"));
            }

            if (jsonObject.has("color")) {
                // A malformed color string makes Color.parseColor throw IllegalArgumentException,
                // which the JSONException catch does not handle, so it propagates to the caller.
                menuObject.setColor(jsonObject.getString("color"));
            }

            if (jsonObject.has("title")) {
                menuObject.setTitle(jsonObject.getString("title"));
            }

            if (jsonObject.has("message")) {
                menuObject.setMessage(jsonObject.getString("message"));
            }

            if (jsonObject.has("action")) {
                menuObject.setAction(jsonObject.getInt("action"));
            }

            if (jsonObject.has("x")) {
                menuObject.setX(jsonObject.getInt("x"));
            }

            if (jsonObject.has("y")) {
                menuObject.setY(jsonObject.getInt("y"));
            }

            return menuObject;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setType(int which) {
        // An index at or above the number of enum values is ignored and leaves the type unchanged,
        // null on a fresh object; a negative index throws ArrayIndexOutOfBoundsException.
        if (which < Type.values().length) {
            this.type = Type.values()[which];
        }
    }

    public Type getType() {
        return type;
    }

    public int getSpan() {
        return span;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public int getColor() {
        return color;
    }

    /**
     * A null color leaves the earlier value in place.
     */
    public void setColor(String color) {
        if (color == null) {
            return;
        }

        this.color = Color.parseColor(color);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public GoAction getAction() {
        return action;
    }

    public void setAction(GoAction action) {
        this.action = action;
    }

    public void setAction(int which) {
        // Same range rule as setType: out-of-range indexes above the end are ignored, and negative
        // ones throw.
        if (which < GoAction.values().length) {
            this.action = GoAction.values()[which];
        }
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }
}

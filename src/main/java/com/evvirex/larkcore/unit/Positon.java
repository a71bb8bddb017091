/*
 * Holds an integer point (x, y) with a second pair rx, ry and a scale factor per axis;
 * getScaledAbsPosition maps a point from stage size to app size, and (-1, -1) marks an invalid
 * point.
 */
package com.evvirex.larkcore.unit;

public class Positon {
    private int x;
    private int y;

    public static Positon getScaledAbsPosition(Positon op, float appWidth, float appHeight, float stageW, float stageH)
    {
        // Scale is app size over stage size, and the int casts truncate: op (100, 50) with app
        // 1920x1080 and stage 1280x720 gives scale 1.5 and point (150, 75).
        float scaleX = appWidth / stageW;
        float scaleY = appHeight / stageH;
        int xpos = (int)(op.getX() * scaleX) ;
        int ypos = (int)(op.getY() * scaleY) ;
        int rx = (int)(op.getRx() * scaleX);
        int ry = (int)(op.getRy() * scaleY);
        Positon p = new Positon(xpos,ypos,rx,ry);
        p.setScale(scaleX,scaleY );

        return p;
    }

    public static Positon createInValidPosition(){

            return new Positon(-1,-1);
    }

    private int rx = 0;
    private int ry = 0;

    private float scaleX = 1f;
    private float scaleY = 1f;
    public Positon(int x, int y){
        this.x = x;
        this.y = y;
    }
    public Positon(int x, int y, int rx, int ry){
        this.x = x;
        this.y = y;
        this.rx = rx;
        this.ry = ry;
    }

    public int getX() {
        return x;
    }
    /**
     * Rounds rather than truncates; with the default scale of 1 it returns x unchanged.
     */
    public int getScaledX(){
         return Math.round(x * this.scaleX);
    }

    public int getY() {
        return y;
    }
    public int getScaledY(){
        return Math.round(y * this.scaleY);
    }

    public float getScaleX() {
        return scaleX;
    }


    public float getScaleY() {
        return scaleY;
    }

    public void setScale(float scaleX, float scaleY){
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public int getRx() {
        return rx;
    }

    public int getRy() {
        return ry;
    }

    public int getScaledRx(){
        return Math.round(rx * this.scaleX);
    }

    public int getScaledRy(){
        return Math.round(ry * this.scaleY);
    }

    /**
     * Both coordinates must be non-negative, so the (-1, -1) from createInValidPosition fails, as
     * does any point with one negative coordinate.
     */
    public boolean isValid(){

        return (x >= 0 && y >= 0);
    }
}

/*
 * Static helpers for a night-light app: preset colour strings, window metrics, a rounded
 * silhouette of a bitmap, RGB/HSL conversion, two brightness-to-colour calculations and a
 * millisecond timer label. RGB2HSL and HSL2RGB both use 0–255 for every component, hue included.
 * calculateColor chains them: it converts a colour to HSL, replaces the lightness with a
 * brightness percentage and converts back. generalColor instead scales each RGB channel directly.
 */
package com.fenvezo.light.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

public class Tools {
	/** 小夜灯沙漠颜色 */
	public static String COLOR_DESERT = "#FF9933";//黄色
	
	/** 小夜灯下雨颜色 */
	public static String COLOR_RAIN = "#00F000";//绿色
	
	/** 小夜灯海浪颜色 */
	public static String COLOR_SEA ="#000080";
	
	/** 小夜灯日出颜色 */
	public static String COLOR_SUN_RISE = "#ff7f00";
	
	/** 小夜灯秋天颜色 */
	public static String COLOR_AUTUMN = "#f3c246";
	
	/** 小夜灯月亮颜色 */
	public static String COLOR_MOON = "#193e86";
	
	/** 小夜灯晚餐颜色 */
	public static String COLOR_DINNER = "#e67c41";
	
	/** 小夜灯春天颜色 */
	public static String COLOR_SPRING = "#00ff7f";
	
	/** 小夜灯灭蚊颜色 */
	public static String COLOR_DRIVE_MOSQUITO = "#FF6100";
	
	/** 小夜灯睡眠灭蚊颜色 */
	public static String COLOR_SLEEP_DRIVE_MOSQUITO ="#792e00";
		
	
    /**
     * The context must be an Activity, because it is cast to one to reach its window manager; any
     * other Context throws ClassCastException.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();

        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);

        return metrics;
    }
    
    
    /**
     * 
     * @param bitmap
     *            传入Bitmap对象
     * @param strokeColor
     * @return android.graphics.Bitmap 返回Bitmap对象，
     */

    public static Bitmap toRoundCorner(Bitmap bitmap, int strokeColor) {
        // Each edge is inset by this many pixels, so the drawn shape is the bitmap size minus 20
        // in each dimension.
        int strokeWidth = 10;

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        Rect rect = new Rect(strokeWidth, strokeWidth, bitmap.getWidth()
                - strokeWidth, bitmap.getHeight() - strokeWidth);
        RectF rectF = new RectF(rect);
        // Half the full height, divided as integers before the float conversion, so a 101 px high
        // bitmap gives 50.
        float roundPx = bitmap.getHeight() / 2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(strokeColor);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the next drawing only where the rounded rectangle already has alpha, and
        // the alpha-only copy of the bitmap is painted in the paint colour. The output is
        // therefore a strokeColor silhouette of the bitmap's opaque pixels, clipped to the rounded
        // shape, not the bitmap's own colours.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap.extractAlpha(), rect, rect, paint);

        return output;
    }

    /**
     * RGB转成HSL
     */
    public static void RGB2HSL(int r, int g, int b, int[] hsl) {
        // Inputs are 0–255 channels, and hsl receives hue, saturation and lightness, each scaled
        // to 0–255, so 360° maps to 255. Pure red (255, 0, 0) gives max 1, min 0, lightness 0.5,
        // saturation 1 and hue 0, stored as {0, 255, 127}.
        float fr = (float) r / 255;
        float fg = (float) g / 255;
        float fb = (float) b / 255;
        float h = 0, s, l;
        float max = Math.max(Math.max(fr, fg), fb);
        float min = Math.min(Math.min(fr, fg), fb);

        float f1 = max + min;
        float f2 = max - min;

        // -----------L----------------- //
        l = (f1) / 2;

        // -----------S----------------- //
        if (f2 == 0) {
            s = 0;
        } else {
            f1 = f1 / 2;
            if (0 < f1 && f1 <= 0.5) {
                s = f2 / (f1 * 2);
            } else {
                s = f2 / (2 - f1 * 2);
            }
        }

        // -----------H----------------- //
        if (f2 == 0) {
            h = 0;
        } else if (max == fr && fg >= fb) {
            h = 60 * ((fg - fb) / f2);
        } else if (max == fr && fg < fb) {
            // Red-dominant colours with blue above green give a negative angle, so 360 is added to
            // keep hue within 0–360.
            h = 60 * ((fg - fb) / f2) + 360;
        } else if (max == fg) {
            h = 60 * ((fb - fr) / f2) + 120;
        } else if (max == fb) {
            h = 60 * ((fr - fg) / f2) + 240;
        }

        if (h > 360) {
            h = 360;
        } else if (h < 0) {
            h = 0;
        }

        if (s > 1) {
            s = 1;
        } else if (s < 0) {
            s = 0;
        }

        if (l > 1) {
            l = 1;
        } else if (l < 0) {
            l = 0;
        }

        hsl[0] = (int) (h / 360 * 255);
        hsl[1] = (int) (s * 255);
        hsl[2] = (int) (l * 255);
    }

    /**
     * HSL转成RGB
     */
    public static void HSL2RGB(int h, int s, int l, int[] rgb) {
        // Takes the 0–255 components that RGB2HSL produces. With zero saturation every channel
        // equals the lightness value. Otherwise two intermediates are built, and the channel hues
        // are offset by a third of a turn.
        float fh = (float) h/255;
        float fs = (float) s/255;
        float fl = (float) l/255;

        float fr = 0, fg = 0, fb = 0, f1, f2;
        if (s == 0) {
            fr = fl * 255;
            fg = fl * 255;
            fb = fl * 255;
        } else {
            if (fl < 0.5) {
                f2 = fl * (1 + fs);
            } else {
                f2 = (fl + fs) - (fl * fs);
            }
            f1 = 2 * fl - f2;

            float[] T = new float[3];
            T[0] = fh + 0.3333333f; // Tr
            T[1] = fh; // Tg
            T[2] = fh - 0.3333333f;// Tb

            int RGB[] = new int[3];
            // Each hue is wrapped into 0–1, then mapped through a ramp from f1 up to f2 and back.
            // Feeding back {0, 255, 127} gives f2 ≈ 0.996 and f1 = 0, so the result is about (254,
            // 0, 0), because each step truncates.
            for (int i = 0; i < 3; i++) {
                // --计算调整--//
                if (T[i] < 0) {
                    T[i] = T[i] + 1;
                }

                if (T[i] > 1) {
                    T[i] = T[i] - 1;
                }

                // --RGB分量--//
                if (T[i] * 6 < 1) {
                    T[i] = f1 + (f2 - f1) * 6 * T[i];
                } else if (T[i] * 2 < 1) {
                    T[i] = f2;
                } else if (T[i] * 3 < 2) {
                    T[i] = f1 + (f2 - f1)
                            * (0.6666667f - T[i]) * 6;
                } else {
                    T[i] = f1;
                }
            }
            RGB[0] = (int) (T[0] * 255);
            RGB[1] = (int) (T[1] * 255);
            RGB[2] = (int) (T[2] * 255);

            fr = RGB[0];
            fg = RGB[1];
            fb = RGB[2];
        }

        if (fr > 255) {
            fr = 255;
        } else if (fr < 0) {
            fr = 0;
        }
        rgb[0] = (int) fr;

        if (fg > 255) {
            fg = 255;
        } else if (fg < 0) {
            fg = 0;
        }
        rgb[1] = (int) fg;

        if (fb > 255) {
            fb = 255;
        } else if (fb < 0) {
            fb = 0;
        }
        rgb[2] = (int) fb;
    }

    /**
     * 亮度转化成相应的colorValue
     * 
     * @param brigthNess
     * @param color
     * @return
     */
    public static int calculateColor(int brigthNess, int color) {
        // The percentage 0–100 becomes lightness 0–255 by integer division, so 50 gives 127. At
        // 100 the result is white whatever the input colour, and at 0 it is black.
        int lightValue = brigthNess * 255 / 100;

        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        int[] hsl = new int[3];

        RGB2HSL(rgb[0], rgb[1], rgb[2], hsl);
        int[] rgb2 = new int[3];
        HSL2RGB(hsl[0], hsl[1], lightValue, rgb2);

        return Color.rgb(rgb2[0], rgb2[1], rgb2[2]);
    }

    public static int generalColor(int brightness, int red, int green, int blue) {
        int mRed, mGreen, mBlue;

        // Each channel is scaled by the percentage, so 50 on 255 gives 127; brightness is expected
        // within 0–100.
        mRed = red * brightness / 100;
        mGreen = green * brightness / 100;
        mBlue = blue * brightness / 100;
        return Color.rgb(mRed, mGreen, mBlue);
    }
    
    /**
     * 毫秒值转化成时间
     */
	public static String getMinFromMs(int time) {
		// Sub-second remainders are dropped and minutes are not wrapped into hours, so 3 725 000
		// ms gives "62:05".
		int second = time / 1000;
		int min = second / 60;
		int secondOfMinute = second % 60;
		String minuteText;
		if (min < 10) {
			minuteText = "0" + String.valueOf(min);
		} else {
			minuteText = String.valueOf(min);
		}
		String secondText;
		if (secondOfMinute < 10) {
			secondText = "0" + String.valueOf(secondOfMinute);
		} else {
			secondText = String.valueOf(secondOfMinute);
		}
		return minuteText + ":" + secondText;
	}

}

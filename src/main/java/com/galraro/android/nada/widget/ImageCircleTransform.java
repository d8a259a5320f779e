/*
 * A Picasso transformation that crops a bitmap to a circle with a thin white outline and recycles
 * the input. Picasso passes the loaded bitmap to transform and uses key to tell this
 * transformation's results apart in its cache.
 */
package com.galraro.android.nada.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Implementation of a Picasso Transformation to crop images to a circle shape
 *
 */
public class ImageCircleTransform implements Transformation {

  @Override
  public Bitmap transform(Bitmap source) {
    Bitmap output = null;

    // A null or already-recycled source yields null.
    if (source != null && !source.isRecycled()) {
      // The output is 2 px larger in each dimension. Example: a 100×60 source gives a 102×62
      // output with radius 31 centred at (51, 31).
      int width = source.getWidth() + 2;
      int height = source.getHeight() + 2;
      output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setShader(shader);

      Canvas canvas = new Canvas(output);

      float radius = 0;

      // Half the shorter side, so the circle fits inside the output.
      if (width > height) {
        radius = height / 2F;
      } else {
        radius = width / 2F;
      }

      canvas.drawCircle(width / 2, height / 2, radius, paint);

      // Use a slightly smaller than the main image radius in order to display border around edge
      paint.setShader(null);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(Color.WHITE);
      paint.setStrokeWidth(2F);
      // A 2 px stroke centred on radius − 1 covers the band from radius − 2 to radius, the outer
      // edge of the filled circle.
      canvas.drawCircle(width / 2, height / 2, radius - 1F, paint);

      if (output != source) {
        source.recycle();
      }
    }

    return output;
  }

  @Override
  public String key() {
    // A constant key, so every instance shares cache entries.
    return "circle";
  }
}

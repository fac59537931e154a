/*
 * Reads a whole text file from the app's assets as UTF-8 and returns it as one string. readLine
 * strips line breaks, so lines are joined with nothing between them. On an IOException it returns
 * whatever text was read before the failure.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetTextReader {

    public static String readAssetText(Context context, String filename) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(filename), "utf-8"))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}

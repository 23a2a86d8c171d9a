package com.zalnoro.lawyer;

public class ImagePickerActivity extends android.app.Activity {}

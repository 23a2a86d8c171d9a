package com.zalnoro.lawyer;

public class CourtLoginActivity extends android.app.Activity {}

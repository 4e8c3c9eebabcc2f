package com.galdavio.ing.app;

import com.galdavio.ing.BaseActivity;

public class ConversationActivity extends BaseActivity
{
}

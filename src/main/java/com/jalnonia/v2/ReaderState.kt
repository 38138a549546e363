package com.jalnonia.v2

private const val AI_SENTENCES_AROUND = 3

package com.norneno.app

/**
 * The WebChromeClient grants page permissions only to https origins on this host.
 */
const val BASE_HOST = "www.storysite.example"
const val BASE_URI = "https://${BASE_HOST}"

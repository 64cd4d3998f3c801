package com.bytedance.hades.tgrp.api;

/**
 * A downloader for one resource pack, obtained from and released to TGRPService.
 */
public interface TGRPDownloader {
}

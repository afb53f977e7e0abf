/*
 * Receives progress through onDoing, then either the output path in onFinish or an error message.
 */
package com.fenrivia.chinawisdom.impl;

/**
 * 音乐合成操作回调接口
 * <p>
 * 通过回调实现进度通知、完成通知和错误通知。
 * </p>
 */
public interface OnComposeMusicListener {
  void onDoing(String fileName,int progress,int index,int count,int startIndex);
  void onFinish(String filePath);
  void onError(String error);
}

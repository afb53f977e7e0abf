package com.fenrivia.chinawisdom.impl;

/**
 * 成功回调接口
 * <p>
 * 定义操作成功和错误时的回调方法。<br>
 * 实现类需要处理成功和错误两种情况。<br>
 * </p>
 *
 */
public interface OnSuccessListener {
  /**
   * 成功回调
   */
  void onSuccess();
  
  /**
   * 错误回调
   * 
   * @param error 错误信息
   */
  void onError(String error);
}

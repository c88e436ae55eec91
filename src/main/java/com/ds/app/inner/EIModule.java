/*
 * Read-only contract for a module record: identity, sort index, display fields, enabled and
 * right-required flags, and fee and service fields. Each getter carries a MethodChinaName
 * annotation with a display label, and numeric fields are boxed Integers, so they may be null.
 * ModuleProxy delegates its display getters to an implementation of this contract.
 */
package com.ds.app.inner;

import com.ds.enums.db.MethodChinaName;

public interface EIModule {
  @MethodChinaName(cname = "取得模块标识")
  public String getID();

  @MethodChinaName(cname = "取得模块排序")
  public Integer getIndex();

  @MethodChinaName(cname = "取得模块英文名称")
  public String getEnName();

  @MethodChinaName(cname = "取得模块资源地址")
  public String getUrl();

  @MethodChinaName(cname = " 取得模块名称")
  public String getName();

  @MethodChinaName(cname = " 取得模块图标")
  public String getIcon();

  @MethodChinaName(cname = "该模块是否可用")
  public Integer getEnabled();

  @MethodChinaName(cname = "该模块是否授权访问")
  public Integer getNeedRight();

  @MethodChinaName(cname = "计费类型")
  public Integer getFeeType();

  @MethodChinaName(cname = "价格（分为单位）")
  public Integer getFeeValue();

  @MethodChinaName(cname = "服务分类")
  public String getServiceClass();

  @MethodChinaName(cname = "服务编号（业务编号）")
  public String getServiceId();

  @MethodChinaName(cname = "服务抵消")
  public Integer getServiceLowConSumPtion();

  @MethodChinaName(cname = "服务号码（特服号）")
  public Integer getServiceNumber();

  @MethodChinaName(cname = "服务提供商")
  public String getServiceProvider();

  @MethodChinaName(cname = "服务状态")
  public Integer getServiceState();

  @MethodChinaName(cname = "服务类型 面向企业或个人会员")
  public Integer getServiceType();

  /**
   * Declared directly rather than by extending Comparable.
   */
  public int compareTo(EIModule EIModule);

}

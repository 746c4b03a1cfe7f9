/*
 * Pairs a type with a template string; both getters pass their field through StringUtils.orEmpty,
 * and only type has a setter.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class RecommendBean implements Serializable {
  String type;
  String template;

  public String getTemplate() {
    return StringUtils.orEmpty(template);
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getType() {
    return StringUtils.orEmpty(type);
  }
}

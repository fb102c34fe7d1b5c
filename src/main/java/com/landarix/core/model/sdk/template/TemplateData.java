package com.landarix.core.model.sdk.template;

import com.landarix.java.sanity.SanityCheck;

/**
 * Base of the data a template carries.
 */
@SanityCheck
public abstract class TemplateData {
}

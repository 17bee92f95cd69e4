package com.torneno.asl3.web;

import java.io.Serializable;

import org.apache.struts.action.ActionForm;

/**
 * BaseActionForm gives a standard node to highlight actionForms that implement Serializable behavior.
 *
 */
public class BaseActionForm extends ActionForm implements Serializable  {

}

/*
 * Struts action servlet that adds nothing beyond its superclass behaviour.
 */
package com.torneno.asl3.web;

import org.apache.struts.action.ActionServlet;

public class FrontController extends ActionServlet {

    public FrontController() {
        super();
    }
}

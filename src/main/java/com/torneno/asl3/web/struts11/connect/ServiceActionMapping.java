/*
 * Struts action mapping that also carries service names, set from one comma-separated string and
 * read back as an array.
 */
package com.torneno.asl3.web.struts11.connect;

import java.util.ArrayList;

import org.apache.struts.action.ActionMapping;

public class ServiceActionMapping extends ActionMapping {
    
    private String[] services;

    /**
     * Splits a comma-separated list of service names.
     */
    public void setServices(String value) {
        ArrayList list= new ArrayList();

        int index= 0;
        
        // Each pass cuts off the text before the first comma: "a,b,c" yields "a" and then "b", and
        // the remainder "c" is added after the loop.
        while (0 < (index = value.indexOf(','))) {
            
            final String service = value.substring(0, index);
            value = value.substring(index + 1);
            list.add(service);
        }

        list.add(value);

        services = new String[list.size()];
        
        for (index=0; index < services.length; index++) {
            services[index] = list.get(index).toString();
        }
    }
    
    
    
    /**
     * Returns null until setServices has been called.
     */
    public String[] getServiceList() {
        return services;
    }
    
}

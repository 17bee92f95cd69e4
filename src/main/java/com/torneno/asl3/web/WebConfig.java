package com.torneno.asl3.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class WebConfig {
    
    private static volatile WebConfig _instance;
    private static Logger LOG = Logger.getLogger(WebConfig.class);
    private Digester _digester = null;
    
    /** <code>List</code> of mappings from package name patterns to bundle names */
    private List _bundles = new ArrayList();
    
    
    
    
    /**
     * Private constructor - requires that we use this as a singleton class.
     */
    private WebConfig() {
    }
    
    
    
    private static synchronized WebConfig createInstance() {
        // Checked again under the lock so that threads racing on first use parse the file only
        // once.
        if (_instance == null) {
            try {
                WebConfig temp = new WebConfig();
                temp.parse();
                // Assigned only after parse() returns, so a failure leaves _instance null and a
                // later call tries again.
                _instance = temp;
            } catch (Exception e) {
                _instance = null;
                LOG.error(e.getMessage(), e);
            }
        }
        
        return _instance;
    }
    
    
    
    /**
     * Returns the shared instance, creating and parsing it on first use.
     */
    public static WebConfig getInstance() {
        // Once the instance exists it is returned without taking the lock.
        if (_instance != null)
            return _instance;
        
        return createInstance();
    }
    
    
    
    
    
    private void initDigester() {
        try {
            _digester = new Digester();
            _digester.setClassLoader(getClass().getClassLoader());
            _digester.setValidating(false);
            
            // The root object on the stack, so addSetNext below hands each BundleMapping to this
            // instance's addBundleMapping.
            _digester.push(this);
            
            // Each bundle-mapping element becomes a BundleMapping. Its package and bundle
            // attributes go through the setters, and mappings are added in document order.
            _digester.addObjectCreate("bundles/bundle-mapping", BundleMapping.class);
            _digester.addSetProperties("bundles/bundle-mapping", "package", "package");
            _digester.addSetProperties("bundles/bundle-mapping", "bundle", "bundle");
            _digester.addSetNext("bundles/bundle-mapping", "addBundleMapping");
            
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }
    
    
    
    private void parse() throws IOException, SAXException {
        InputStream is = getClass().getClassLoader().getResourceAsStream("asl-web.xml");
        initDigester();
        try {
            // Parse errors are only logged. The instance is still created, holding whatever
            // mappings were added before the error.
            _digester.parse(is);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }
    
    
    
    public void addBundleMapping(BundleMapping bundleMapping) {
        _bundles.add(bundleMapping);
    }
    
    
    
    /**
     * Returns the bundle of the first mapping whose package pattern matches the
     * package of the given class.
     *
     * @param mappedClass
     * @return Returns the bundle for the specified class, null otherwise.
     */
    public String getBundle(Class mappedClass) {
        // The first match in file order wins, so more specific patterns must be listed before
        // broader ones.
        for (int i = 0; i < _bundles.size(); i++) {
            BundleMapping mapping = (BundleMapping)_bundles.get(i);
            if (mapping.match(mappedClass))
                return mapping.getBundle();
        }
        LOG.warn("The class " + (mappedClass != null ? mappedClass.getName() : null) + " does not map to any valid bundle.");
        return null;
    }
    
    
    
    
    
    
    
    
    
    public static class BundleMapping {
        
        private String _bundle;
        private String _package;
        private Pattern _packagePattern;
        
        
        
        /**
         * <code>Getter</code> for the package.
         */
        public String getPackage() {
            return _package;
        }
        
        
        /**
         * <code>Getter</code> for the bundle.
         */
        public String getBundle() {
            return _bundle;
        }
        
        
        /**
         * <code>Setter</code> for the bundle.
         */
        public void setBundle(String bundle) {
            _bundle = bundle;
        }
        
        
        /**
         * <code>Setter</code> for the package.
         */
        public void setPackage(String packageName) {
            try {
                // Stored before compiling, so getPackage returns the text even when it is not a
                // valid regex. The pattern is then left unset and match() returns false.
                _package = packageName;
                _packagePattern = Pattern.compile(packageName);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        
        
        /**
         * Determines if the package of the specified action class matches the package pattern.
         *
         * @param actionClass The action class we are looking for.
         * @return true if the package of the action class matches the package pattern.
         */
        public boolean match(Class actionClass) {
            try {
                String className = actionClass.getName();
                // A class with no '.' in its name, or a null class, throws here and is reported as
                // no match.
                String packageName = className.substring(0, className.lastIndexOf( "." ) );
                Matcher matcher = _packagePattern.matcher(packageName);
                // matches() must cover the whole package name, and '.' matches any character. So
                // "com.foo" matches only that exact package, not "com.foo.bar".
                if (matcher.matches() == false)
                    return false;
                return true;
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                return false;
            }
        }
    }
}

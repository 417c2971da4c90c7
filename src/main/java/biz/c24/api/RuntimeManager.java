package biz.c24.api;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataType;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** RuntimeManager is the Singleton responsible for the runtime
  * licensing checks on complex data types, including the time
  * limit of reference implementation licenses.
 */
public class RuntimeManager
{
   /**
    * Null until the first getInstance call, which creates it while holding the class lock.
    */
   private static RuntimeManager INSTANCE = null;

   // Matches SWIFT MT message names such as MT103
   private Pattern licensedMessagePattern = Pattern.compile("MT[1-9][0-9]{2}");

   private License runtimeLicense;
   private String licenseText;
   /**
    * Maps a model unique ID to the message IDs it permits. updateCache replaces it with the
    * permissions of the current license.
    */
   private Map licensePermissionsCache = new HashMap();
   /**
    * Class names that have passed checkStatus. Nothing here removes them, so a type accepted once
    * is not checked again by this instance, even after setRuntimeLicense.
    */
   private Set validTypes = new HashSet();
   
   /**
    * Time the reference license was first used
    */
   private long startTime;

   /**
    * Create a new Runtime Manager
    */
   private RuntimeManager() throws LicenseException
   {
   }

   /**
    * Get the runtime manager instance
    * @return the runtime manager
    */
   public static RuntimeManager getInstance() throws LicenseException
   {
      // Holding the class lock makes the null test and the creation one step, so threads calling
      // for the first time at once share one instance.
      synchronized( RuntimeManager.class )
      {
         if( INSTANCE == null )
          INSTANCE = new RuntimeManager();
      }
      return INSTANCE;
   }

   /**
    * Get license from classpath.
    * @param complexTypeClass any class which has been previously loaded in the classloader
    *   chain from where we can get an InputStream using getResourceAsStream()
    */
   private void getLicenseFromClasspath(Class complexTypeClass) throws LicenseException
   { 
      InputStream inStream = null;
      try{
         // The leading slash resolves the path from the classpath root rather than from this
         // class's package.
         inStream = complexTypeClass.getResourceAsStream("/biz/c24/api/license-ads.dat");
         runtimeLicense = License.load(inStream);
         updateCache();
      }finally{
         // Close failures are ignored so they cannot replace an exception thrown while loading.
         if(inStream != null)
            try{inStream.close();}catch(Exception e){}
      }
   }

   /**
    * Get the runtime license, loading it from the classpath on first use.
    * @param complexTypeClass any class which has been previously loaded in the classloader
    *   chain from where we can get an InputStream using getResourceAsStream()
    * @return the runtime license
    * @throws LicenseException if the license cannot be loaded
    */
   private License getRuntimeLicense(Class complexTypeClass) throws LicenseException
   {
      // The classpath is only read when no license is held, so a license given to
      // setRuntimeLicense first takes precedence.
      synchronized( this )
      {
         if(runtimeLicense == null){
            getLicenseFromClasspath(complexTypeClass);
         }
      }
      return runtimeLicense;
   }

   /** Set the Runtime License with the contents of this stream
    * @param inStream the stream containing the license data
    * @throws LicenseException if the license data cannot be loaded
    */
   public void setRuntimeLicense( InputStream inStream ) throws LicenseException
   {
      synchronized( this )
      {
         runtimeLicense = License.load( inStream );
         updateCache();
      }
   }

   /* Update cache of license perms */
   private void updateCache()
   {
      licensePermissionsCache.clear();
      License.ProductLicense IOLicense =
       runtimeLicense.getProductLicense(IO.PRODUCT);
      licensePermissionsCache = IOLicense.permissions();
      licenseText = IOLicense.getTextualLicense();
   }

   /**
    * Return true if access to this Complex Data Type is permitted under this
    * license (otherwise throws LicenseException).
    */
   public boolean checkStatus( ComplexDataType complexDataType )
   throws LicenseException
   {
      // Has this data type being passed before?
      if (validTypes.contains(complexDataType.getClass().getName())) {
	  return true;
      }
      
      // Check this is a valid (license-wise) data type
      License license = getRuntimeLicense(complexDataType.getClass());
      // isEnabled throws to refuse access, so returning normally means the type is permitted. The
      // time limit is checked after it.
      isEnabled( complexDataType, license );
      checkRefImplLicense(license);
      // Put this into a map of valid types.
      // Types checked under a reference implementation license are not
      // remembered, so the time limit is checked on every call
      if(!license.isReferenceImplementation()){
	  validTypes.add(complexDataType.getClass().getName()); 
      }
      return true;
   }

   /**
    * This method is used to check if access to a complex data type is
    * permitted with this license.
    */
   private void isEnabled(ComplexDataType complexDataType, License license)
   throws LicenseException
   {
      // Licensee licenses skip every per-model check below.
      if(license.isC24Licensee()) {
         return;
      }
      String uniqueID = complexDataType.getModel().getUniqueID();
      // Without license text or a unique ID only models that have
      // no unique ID are allowed
      if ((Utils.empty(licenseText)) || (Utils.empty(uniqueID))) {
         // Only a null unique ID gets through here. Any other ID is refused.
         if(uniqueID == null) {
            return;
         } else {
            throw new LicenseException
             ("You do not have a license to use Library "+
              complexDataType.getModel().getName());
         }
      }
      // Prebuilt models need only the ANY_SWIFTMT key to be present, whatever its value.
      if ("PREBUILT".equals(uniqueID)) {
          if(!licensePermissionsCache.containsKey("ANY_SWIFTMT")){
              throw new LicenseException(
              "Your license does not permit you to use SWIFT MT.");
          }
          return;
      }
      // ok, try to look up this model
      String[] arr = (String[]) licensePermissionsCache.get(uniqueID);
      // if arr==null, then try the SWIFT MT category permission
      try{
          // Only when the model has no entry of its own. The roll-up key is SWIFTMT, then the
          // fifth character of the model name, then nn; a fifth character of 1 gives SWIFTMT1nn. A
          // name shorter than five characters throws, and the catch below absorbs it.
          if (arr == null && complexDataType.getModel().getName().startsWith("fin") && complexDataType.getModel().getTargetNamespace().contains("swift")){
              //Roll up to the nn test
              String key = new StringBuffer("SWIFTMT").append(complexDataType.getModel().getName().substring(4,5)).append("nn").toString();
              arr = (String[]) licensePermissionsCache.get(key);
              // If the roll-up key is absent, arr is null and this call throws
              // NullPointerException. The catch absorbs it, and the null check that follows
              // refuses access.
              if(containsUniqueID(uniqueID, arr)){
                  return;
              }
              throw new LicenseException("You do not have a license to use Library "+
                      complexDataType.getModel().getName());
          }
          //Runtime errors from the name handling above are ignored;
          //the checks below still apply
      }catch(RuntimeException re){}
      if (arr==null) {
         throw new LicenseException
          ("You do not have a license to use Library "+
           complexDataType.getModel().getName());
      }
      if (arr.length==0) {
        // an empty list permits everything in this model
        return;
      } 
      // Only SWIFT MT models are narrowed to single messages. For other models, having an entry is
      // enough.
      if (uniqueID.startsWith("SWIFTMT")) {
        // now see if we have a message to look at
        String name = complexDataType.getName();
        // Names too short to hold a message ID are allowed.
        if (name == null || name.length()<5) {
          return;
        } else {
          // For a name starting MT103, the ID is MT103. The pattern accepts MT followed by 100 to
          // 999.
          String msgID = name.substring(0,5);
          // check if valid prefix
          if (licensedMessagePattern.matcher(msgID).matches() ) {
            if (containsUniqueID(msgID, arr)) {
              return;
            } else {
              throw new LicenseException
               ("You do not have a license to use Library "+
               complexDataType.getModel().getName()+
               " message "+msgID+".");
            }
          } else {
            // not one of the message objects - fall through
            // and this object will be allowed.
            return;
          } 
        }
      }
   }

   /**
    * arr must not be null. Entries are compared with Utils.equals.
    */
   private boolean containsUniqueID(String msgID, String[] arr)
   {
      for(int i=0;i<arr.length;i++)
      {
         if(Utils.equals(msgID,arr[i]))
          return true;
      }
      return false;
   }
   
   private void checkRefImplLicense(License license) throws LicenseException
   {
       if(!license.isReferenceImplementation())
	 return;
       
       // Set on the first reference-license check and never reset, so the window covers the life
       // of this instance.
       if(startTime == 0)
	 startTime = Calendar.getInstance().getTimeInMillis();
       
       long now = Calendar.getInstance().getTimeInMillis();
       
       // 30 * 60 * 1000 = 1,800,000 ms. The test is strictly greater, so exactly 30 minutes still
       // passes.
       if((now - startTime) > (30 * 60 * 1000))
	 throw new LicenseException("You are using a license designated for the Reference Implementations, which times out after 30 minutes");
   }
}

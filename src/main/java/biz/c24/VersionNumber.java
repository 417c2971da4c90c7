package biz.c24;

import biz.c24.io.api.Utils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * Represents a maintenance version. The version numbering scheme is
 * similar to Java's three-part scheme, but ours differs in the following ways:
 * <ul>
 * <li>Every number is two-digit, except the minor number which is four-digit.</li>
 * <li>Every beta number is two characters too.</li>
 * </ul>
 */
public class VersionNumber implements Comparable, C24Cloneable, Serializable
{
    /**
     * Format instance for beta numbers.
     */
    private static final DecimalFormat BETA_FORMAT = new DecimalFormat("00");

    /**
     * Version component code for the release number.
     */
    public static final int COMPONENT_RELEASE = 0;

    /**
     * Version component code for the major version number.
     */
    public static final int COMPONENT_MAJOR_VERSION = 1;

    /**
     * Version component code for the minor version number.
     */
    public static final int COMPONENT_MINOR_VERSION = 2;

    /**
     * The release number.
     */
    protected int release;

    /**
     * The major version number.
     */
    protected int majorVersion;

    /**
     * The minor version number.
     */
    protected int minorVersion;

    /**
     * <code>true</code> if this release is a beta release.
     */
    protected boolean beta;

    /**
     * <code>true</code> if this release is a snapshot release.
     */
    protected boolean snapshot;

    /**
     * The beta release number (if this is a beta release).
     */
    protected int betaVersion;

    /**
     * The developer's repository branch.
     */
    protected String branch;

    /**
     * Set only by parseVersionNumber after construction. Constructors leave it false, clone and
     * unclone do not carry it, and equals, hashCode and compareTo ignore it.
     */
    private boolean permitRollback;

    /**
     * Creates a version number with all components set to zero.
     */
    public VersionNumber()
    {
    }

    /**
     * Initialise a precise VersionNumber.
     * @param release The release number.
     * @param majorVersion The major version number.
     * @param minorVersion The minor version number.
     * @param beta <code>true</code> if this is a Beta release.
     * @param betaVersion The beta release version number.
     */
    public VersionNumber(int release, int majorVersion, int minorVersion, boolean beta, int betaVersion)
    {
        this(release, majorVersion, minorVersion, beta, betaVersion, null);
    }
    
    /**
     * Initialise a precise VersionNumber.
     * @param release The release number.
     * @param majorVersion The major version number.
     * @param minorVersion The minor version number.
     * @param beta <code>true</code> if this is a Beta release.
     * @param betaVersion The beta release version number.
     * @param branch The branch name.
     */
    public VersionNumber(int release, int majorVersion, int minorVersion, boolean beta, int betaVersion, String branch)
    {
        this(release, majorVersion, minorVersion, beta, betaVersion, branch, false);
    }
    
    /**
     * Initialise a precise VersionNumber.
     * @param release The release number.
     * @param majorVersion The major version number.
     * @param minorVersion The minor version number.
     * @param beta <code>true</code> if this is a Beta release.
     * @param betaVersion The beta release version number.
     * @param branch The branch name.
     * @param snapshot <code>true</code> if this is a snapshot release.
     */
    public VersionNumber(int release, int majorVersion, int minorVersion, boolean beta, int betaVersion, String branch, boolean snapshot)
    {
        // Release is set before major, and major before minor, so an overflow in a later setter
        // can carry into a field already set. Major and minor are still zero at this point, so a
        // release above 99 throws IllegalArgumentException.
        setRelease(release);
        setMajorVersion(majorVersion);
        setMinorVersion(minorVersion);
        setBeta(beta);
        setSnapshot(snapshot);
        // The beta number is stored even when beta is false. It is then not printed by toString,
        // and equals never compares it.
        setBetaVersion(betaVersion);
        setBranch(branch);
    }

    /**
     * Retrieve the number of components supported by this VersionNumber.
     * @return The number of components supported by this VersionNumber.
     */
    public int getComponentCount()
    {
        return 3;
    }

    /**
     * Accepts only the COMPONENT_* codes 0 to 2. Any other code throws IllegalArgumentException.
     */
    public int getComponent(int componentCode)
    {
        switch(componentCode)
        {
            case COMPONENT_RELEASE: return getRelease();
            case COMPONENT_MAJOR_VERSION: return getMajorVersion();
            case COMPONENT_MINOR_VERSION: return getMinorVersion();
            default: throw new IllegalArgumentException("Illegal version type code");
        }
    }

    /**
     * Three dot-separated numbers, then an optional b with two digits or none, then either an
     * underscore with 1 to 15 letters, digits or hyphens, or -SNAPSHOT, but not both.
     */
    private static final String REGEX = "[0-9]+\\.[0-9]+\\.[0-9]+(b([0-9]{2})?)?(_[-a-zA-Z0-9]{1,15}|-SNAPSHOT)?";

    /**
     * Parses a string into a version number. Accepts a three-component
     * version number (for example, 3.4.1), optionally followed by a beta
     * number (for example, 3.4.1b02) and either a branch name
     * (for example, 3.4.1_branch) or a snapshot marker (3.4.1-SNAPSHOT).
     * @param versionText The version number to parse.
     * @return The parsed version number.
     * @throws VersionNumberFormatException If the string is not in the correct format.
     */
    public static VersionNumber parseVersionNumber(String versionText)
            throws VersionNumberFormatException
    {
        return parseVersionNumber(versionText, false);
    }
    
    /**
     * Parses a string into a version number. Accepts a three-component
     * version number (for example, 3.4.1), optionally followed by a beta
     * number (for example, 3.4.1b02) and either a branch name
     * (for example, 3.4.1_branch) or a snapshot marker (3.4.1-SNAPSHOT).
     * @param versionText The version number to parse.
     * @param permitRollback Whether the parsed version number may be rolled back.
     * @return The parsed version number.
     * @throws VersionNumberFormatException If the string is not in the correct format.
     */
    public static VersionNumber parseVersionNumber(String versionText, boolean permitRollback)
        throws VersionNumberFormatException
    {
        // A null text yields null rather than an exception.
        if (versionText == null)
        {
            return null;
        }
        // String.matches does not exist before Java 1.4, so on 1.3 runtimes the pattern check is
        // skipped and only the number parsing below checks the text.
        if (!System.getProperty("java.version").startsWith("1.3"))
        {
            if (!versionText.matches(REGEX))
            {
                throw new VersionNumberFormatException(versionText+" is not a valid version number");
            }
        }
        
        int release = 0, majorVersion = 0, minorVersion = 0;
        boolean beta = false, snapshot = false;
        int betaVersion = 0;
        String branch = null;
        try
        {
            // Tokens after the third are ignored, and missing ones leave their component at 0.
            // Both cases can only occur when the pattern check was skipped.
            StringTokenizer st = new StringTokenizer(versionText, ".");
            int count = st.countTokens();
            for (int i = 0; i < count; i++)
            {
                String token = st.nextToken();
                switch (i)
                {
                    case 0:
                        release = Integer.parseInt(token);
                        break;
                    case 1:
                        majorVersion = Integer.parseInt(token);
                        break;
                    case 2:
                        // The last component may carry a branch suffix or snapshot marker, preceded by a beta marker
                        if (token.indexOf('_') != -1)
                        {
                            // The underscore is tested before -SNAPSHOT, so a branch such as
                            // x-SNAPSHOT keeps the marker as part of its name.
                            branch = token.substring(token.indexOf('_') + 1);
                            token = token.substring(0, token.indexOf('_'));
                        }
                        else if (token.indexOf("-SNAPSHOT") != -1)
                        {
                            snapshot = true;
                            token = token.substring(0, token.indexOf("-SNAPSHOT"));
                        }
                        if (token.endsWith("b"))
                        {
                            beta = true;
                            token = token.substring(0, token.length() - 1);
                        }
                        else if (token.length() >= 3 && token.charAt(token.length() - 3) == 'b'
                                && Character.isDigit(token.charAt(token.length() - 2))
                                && Character.isDigit(token.charAt(token.length() - 1)))
                        {
                            // Only a b followed by exactly two trailing digits counts as a beta
                            // number. For example, 1b02 gives beta number 2 and leaves 1 to parse.
                            beta = true;
                            betaVersion = Integer.parseInt(token.substring(token.length() - 2));
                            token = token.substring(0, token.length() - 3);
                        }
                        minorVersion = Integer.parseInt(token);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (NumberFormatException nfe)
        {
            // Number errors, including values beyond int range, surface as
            // VersionNumberFormatException.
            throw new VersionNumberFormatException(nfe.getMessage());
        }
        // Range rules apply in the constructor, outside the try. 100.0.0 passes the pattern but
        // throws IllegalArgumentException, while 1.2.10000 carries over to 1.3.0.
        VersionNumber vn = new VersionNumber(release, majorVersion, minorVersion, beta, betaVersion, branch, snapshot);
        vn.permitRollback = permitRollback;
        return vn;
    }

    /**
     * Retrieves the release number.
     * @return Returns the release number.
     */
    public int getRelease()
    {
        return release;
    }

    /**
     * Sets the release number.
     * @param release The new release number.
     */
    public void setRelease(int release)
    {
        // Negative values are clamped to 0 rather than rejected. The major and minor setters do
        // the same.
        if (release < 0)
        {
            release = 0;
        }
        // A release above 99 is accepted only when major and minor are both currently 99. In that
        // case all three reset to 0; otherwise it throws.
        if (release > 99)
        {
            if (getMajorVersion() != 99 || getMinorVersion() != 99)
            {
                throw new IllegalArgumentException("Maximum of 2 digits allowed for the release");
            }
            else
            {
                release = 0;
                setMajorVersion(0);
                setMinorVersion(0);
            }
        }
        this.release = release;
    }

    /**
     * Retrieves the major version number.
     * @return Returns the major version number.
     */
    public int getMajorVersion()
    {
        return majorVersion;
    }

    /**
     * Sets the major version number.
     * @param major The new major version number.
     */
    public void setMajorVersion(int major)
    {
        if (major < 0)
        {
            major = 0;
        }
        // Overflow adds one to the release and resets major to 0, not to the remainder. Major 150
        // on release 1 gives release 2, major 0. The carry goes through setRelease, so it can
        // throw there when the release is already 99.
        if (major > 99)
        {
            setRelease(getRelease() + 1);
            major = 0;
        }
        this.majorVersion = major;
    }

    /**
     * Retrieves the minor version number.
     * @return Returns the minor version number.
     */
    public int getMinorVersion()
    {
        return minorVersion;
    }

    /**
     * Sets the minor version number.
     * @param minor The new minor version number.
     */
    public void setMinorVersion(int minor)
    {
        if (minor < 0)
        {
            minor = 0;
        }
        // Overflow adds one to the major and resets minor to 0. Minor 10000 on 1.2 gives 1.3.0,
        // and the carry can continue into the release.
        if (minor > 9999)
        {
            setMajorVersion(getMajorVersion() + 1);
            minor = 0;
        }
        this.minorVersion = minor;
    }

    /**
     * Checks if this version is a beta.
     * @return <code>true</code> if this is a beta.
     */
    public boolean isBeta()
    {
        return beta;
    }

    /**
     * Sets whether this version is a beta.
     * @param beta <code>true</code> if this is a beta.
     */
    public void setBeta(boolean beta)
    {
        this.beta = beta;
    }

    /**
     * Checks if this version is a snapshot.
     * @return <code>true</code> if this is a snapshot.
     */
    public boolean isSnapshot()
    {
        return snapshot;
    }

    /**
     * Sets whether this version is a snapshot.
     * @param snapshot <code>true</code> if this is a snapshot.
     */
    public void setSnapshot(boolean snapshot)
    {
        this.snapshot = snapshot;
    }

    /**
     * Retrieves the beta release number.
     * @return Returns the beta release number.
     */
    public int getBetaVersion()
    {
        return betaVersion;
    }

    /**
     * Sets the new beta release number.
     * @param beta The new beta release number.
     */
    public void setBetaVersion(int beta)
    {
        this.betaVersion = beta;
    }

    /**
     * Retrieves the branch name.
     * @return Returns this VersionNumbers branch.
     */
    public String getBranch()
    {
        return branch;
    }

    /**
     * Sets the branch.
     * @param branch The branch.
     */
    public void setBranch(String branch)
    {
        // An empty name is stored as null, so an empty string and null compare, hash and print
        // alike.
        if(branch!=null)
        {
            if(branch.length()==0)
            {
                branch=null;
            }
        }
        this.branch=branch;
    }

    /**
     * Checks if this version number is allowed to be rolled-back.
     * @return Returns an indicator of whether this version number is allowed to be rolled-back.
     */
    public boolean isPermitRollback()
    {
        return permitRollback;
    }

    /**
     * Compares with another object to determine which is greater.
     * @param o The other object. Must be a VersionNumber.
     * @return -1 if this is less than o, 0 if both are equal,
     * or 1 if this is greater than o.
     */
    public int compareTo(Object o)
    {
        // Any argument that is not a VersionNumber throws ClassCastException.
        VersionNumber vn = (VersionNumber)o;
        // Orders by release, major, minor, then branch. Beta and snapshot flags play no part, so
        // 3.4.1b02 and 3.4.1-SNAPSHOT both rank equal to 3.4.1.
        if(getRelease() < vn.getRelease())
        {
            return -1;
        }
        else if(getRelease() > vn.getRelease())
        {
            return 1;
        }
        else if(getMajorVersion() < vn.getMajorVersion())
        {
            return -1;
        }
        else if(getMajorVersion() > vn.getMajorVersion())
        {
            return 1;
        }
        else if(getMinorVersion() < vn.getMinorVersion())
        {
            return -1;
        }
        else if(getMinorVersion() > vn.getMinorVersion())
        {
            return 1;
        }
        else if(branch!=null && vn.getBranch()!=null)
        {
            // Returns the result of String.compareTo, which may be any negative or positive
            // number, not only -1 or 1.
            return getBranch().compareTo(vn.getBranch());
        }
        else if(branch==null && vn.getBranch()!=null)
        {
           // A version without a branch sorts before the same numbers with one.
           return -1;
        }
        else if(branch!=null && vn.getBranch()==null)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Retrieves the string representation of this version.
     * @return The string representation of this version.
     */
    public String toString()
    {
        return toString(COMPONENT_MINOR_VERSION);
    }

    /**
     * type selects how many numbers are printed. 0 gives the release only, 1 adds the major, and 2
     * or more gives all three. A negative type throws.
     */
    public String toString(int type)
    {
        // from is fixed at 0, so only type limits the components below.
        int from = 0;
        
        if(from > type)
        {
            throw new IllegalArgumentException("Illegal version type code");
        }

        StringBuffer buff = new StringBuffer();
        if(from <= 0 && COMPONENT_RELEASE <= type)
        {
            if(buff.length()>0)
            {
                buff.append('.');
            }
            buff.append(getRelease());
        }

        if(from <= 1 && COMPONENT_MAJOR_VERSION <= type)
        {
            if(buff.length()>0)
            {
                buff.append('.');
            }
            buff.append(getMajorVersion());
        }

        if(from <= 2 && COMPONENT_MINOR_VERSION <= type)
        {
            if(buff.length()>0)
            {
                buff.append('.');
            }
            buff.append(getMinorVersion());
        }

        // Suffixes are appended after the numbers whatever the type.
        if(isBeta())
        {
            buff.append("b");
            // The beta number is zero-padded to two digits, so 2 prints as b02. A beta number of 0
            // prints as a bare b.
            if (getBetaVersion() > 0)
            {
                buff.append(BETA_FORMAT.format(getBetaVersion()));
            }
        }

        // Snapshot is written before the branch, while the parse pattern accepts only one of the
        // two.
        if(isSnapshot())
        {
            buff.append("-SNAPSHOT");
        }

        if(getBranch()!=null)
        {
            buff.append("_");
            buff.append(getBranch());
        }

        return buff.toString();
    }

    /**
     * Returns the hash code for this version number.
     * @return The hash code for this version number.
     */
    public int hashCode()
    {
        // Sums only fields that equals also compares, so equal versions hash alike.
        int hc = 0;
        hc += release;
        hc += majorVersion;
        hc += minorVersion;
        if (branch != null)
        {
            hc += (branch.hashCode());
        }
        return hc;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof VersionNumber))
        {
            return false;
        }
        VersionNumber v = (VersionNumber)obj;
        // The beta number is not compared, so 3.4.1b01 equals 3.4.1b02, while both differ from
        // plain 3.4.1.
        return (v.release == release &&
                v.majorVersion == majorVersion &&
                v.minorVersion == minorVersion &&
                v.beta == beta &&
                v.snapshot == snapshot &&
                Utils.equals(v.branch, branch));
    }

    // Clone and unclone
    public Object clone()
    {
        // Built through the full constructor, so the copy has permitRollback false.
        return new VersionNumber( getRelease(), getMajorVersion(), getMinorVersion(), isBeta(), getBetaVersion(), getBranch(), isSnapshot() );
    }

    public void unclone( VersionNumber vn )
    {
        // Copies release before major and minor, in the constructor's order. permitRollback is
        // left as it was.
        setRelease( vn.getRelease() );
        setMajorVersion( vn.getMajorVersion() );
        setMinorVersion( vn.getMinorVersion() );
        setBeta( vn.isBeta() );
        setBetaVersion( vn.getBetaVersion() );
        setBranch( vn.getBranch() );
        setSnapshot( vn.isSnapshot() );
    }
    
    /**
     * Computes an artificial long for this VersionNumber
     * @return The release, major and minor numbers combined into one value.
     */
    public long longValue()
    {
        // Each number gets its own decimal range. Minor times 1,000 stays below 10,000,000, and
        // major times 10,000,000 stays below 1,000,000,000. For example, 3.4.1 gives
        // 3,040,001,000.
        return (long) (1000000000d * getRelease() + 10000000d * getMajorVersion() + 1000d * getMinorVersion());
    }
}

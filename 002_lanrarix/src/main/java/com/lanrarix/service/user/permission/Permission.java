package com.lanrarix.service.user.permission;

// Do NOT declare a hash code or equals method. There should only ever be one instance of each 
// possible value of this class.
public class Permission
{
    // Create permission bit
    public static final short CREATE_BIT=0x01;
    // Read permission bit
    public static final short READ_BIT=0x02;
    // Update permission bit
    public static final short UPDATE_BIT=0x04;
    // Delete permission bit
    public static final short DELETE_BIT=0x08;
    
    // A user who will be allowed to do nothing
    public static final Permission NONE = new Permission((short)0);

    // A user who will be allowed to do anything
    public static final Permission ALL =  new Permission((short)(CREATE_BIT|READ_BIT|UPDATE_BIT|DELETE_BIT));
    
    // A user who will be allowed to create 
    public static final Permission CREATE = new Permission(CREATE_BIT);

    // A user who will be allowed to read 
    public static final Permission READ = new Permission(READ_BIT);

    // A user who will be allowed to update 
    public static final Permission UPDATE = new Permission(UPDATE_BIT);

    // A user who will be allowed to delete 
    public static final Permission DELETE = new Permission(DELETE_BIT);

    /**
     * Bit set built from the *_BIT constants. Bits above DELETE_BIT still count in the has methods
     * but never appear in toString.
     */
    private final short permissionBits; 
    
    private final String toString;
    
    public Permission(short bits)
    {
        this.permissionBits = bits;
        // Must follow the bits assignment. toString(this) reads permissionBits, which would still
        // read as 0 here and give "----".
        this.toString = toString(this);
    }
    
    public boolean hasAllPermissions(Permission otherPermission)
    {
        return hasAllPermissions(otherPermission.permissionBits);
    }

    /**
     * True only if every requested bit is set here. Example: this 0x03 (C,R) against 0x06 (R,U)
     * gives 0x02, not 0x06, so false. Asking for 0 bits is always true.
     */
    public boolean hasAllPermissions(short permissionBits)
    {
        return (this.permissionBits&permissionBits)==permissionBits;    
    }

    public boolean hasAnyPermissions(Permission otherPermission)
    {
        return hasAnyPermissions(otherPermission.permissionBits);
    }

    /**
     * True if at least one requested bit is set. The same 0x03 against 0x06 gives 0x02, so true.
     * Asking for 0 bits is always false.
     */
    public boolean hasAnyPermissions(short permissionBits)
    {
        int andBits = (this.permissionBits&permissionBits);
        return andBits!=0;
    }

    public boolean canCreate()
    {
        return (this.permissionBits&CREATE_BIT)!=0;
    }
    
    public boolean canRead()
    {
        return (this.permissionBits&READ_BIT)!=0;
    }

    public boolean canUpdate()
    {
        return (this.permissionBits&UPDATE_BIT)!=0;
    }

    public boolean canDelete()
    {
        return (this.permissionBits&DELETE_BIT)!=0;
    }
    
    @Override
    public String toString()
    {
        return toString;
    }

    public static String toString(Permission permission) {
       
        StringBuilder appendTo = toString(permission, null);
        
        return appendTo.toString();
    }   

    /**
     * Appends four letters in C,R,U,D order, with '-' for each missing one. For example,
     * READ|UPDATE gives "-RU-" and null gives "----". Returns the caller's builder, or a new one
     * when it is null.
     */
    public static StringBuilder toString(Permission permission, StringBuilder appendTo)
    {
        if (appendTo==null)
        {
            appendTo = new StringBuilder();
        }
        
        if (permission==null) {
            appendTo.append("----");
        } else {
            appendTo.append(permission.canCreate() ? 'C' : '-');
            appendTo.append(permission.canRead() ? 'R' : '-');
            appendTo.append(permission.canUpdate() ? 'U' : '-');
            appendTo.append(permission.canDelete() ? 'D' : '-');            
        }
        
        return appendTo;
    }
    
}

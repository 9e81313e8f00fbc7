/*
 * Holds five string properties of one patch entry (channel, hash, name, url and version) as a
 * mutable bean. It sets no defaults and validates nothing, so each field stays null until its
 * setter runs or a deserializer fills it. No check links the fields, such as comparing the hash or
 * the version.
 */
package com.veltadex.android.core.hotfix.patch;

@SuppressWarnings("unused")
public class PatchInfo
{
    private String channel;
    private String hash;
    private String name;
    private String url;
    private String version;

    /***********************************************
     * Getter & Setter
     ***********************************************/

    public String getChannel() 
    {
        return channel;
    }

    public void setChannel(String channel) 
    {
        this.channel = channel;
    }

    public String getHash() 
    {
        return hash;
    }

    public void setHash(String hash) 
    {
        this.hash = hash;
    }

    public String getName() 
    {
        return name;
    }

    public void setName(String name) 
    {
        this.name = name;
    }

    public String getUrl() 
    {
        return url;
    }

    public void setUrl(String url) 
    {
        this.url = url;
    }

    public String getVersion() 
    {
        return version;
    }

    public void setVersion(String version) 
    {
        this.version = version;
    }

    /***********************************************
     * Override
     ***********************************************/

    @Override
    public String toString() 
    {
        // Wraps every field in quotes, so a field that was never set prints as 'null' rather than
        // being left out. Log output therefore shows which values are missing.
        return "PatchInfo{" +
                "channel='" + channel + '\'' +
                ", hash='" + hash + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}

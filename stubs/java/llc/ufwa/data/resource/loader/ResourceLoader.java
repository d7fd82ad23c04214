// Stand-in for the ad framework's loader type (llc.ufwa, the host that loads the ad plug-in; not
// served); the plug-in names it only.
package llc.ufwa.data.resource.loader;

public interface ResourceLoader<K, V> {
}

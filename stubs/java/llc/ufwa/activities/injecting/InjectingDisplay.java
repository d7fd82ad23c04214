// Stand-in for the ad framework's display type (llc.ufwa, the host that loads the ad plug-in; not
// served); the plug-in names it only.
package llc.ufwa.activities.injecting;

public interface InjectingDisplay {
}

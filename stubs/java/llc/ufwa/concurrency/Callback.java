// Stand-in for the ad framework's callback type (llc.ufwa, the host that loads the ad plug-in; not
// served).
package llc.ufwa.concurrency;

public interface Callback<R, P> {
    R call(P value);
}

// Stand-in for the data binding library's android.databinding.DataBindingComponent (the old runtime is not served).
package android.databinding;

public interface DataBindingComponent {
}

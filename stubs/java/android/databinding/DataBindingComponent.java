package android.databinding;

// Stand-in for the data-binding runtime's DataBindingComponent (the app declares no binding adapters).
public interface DataBindingComponent {
}

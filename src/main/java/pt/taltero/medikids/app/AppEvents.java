/*
 * Empty marker classes with no fields: only the class of an event instance carries meaning.
 */
package pt.taltero.medikids.app;

public abstract class AppEvents {
    public static class DoctorNewRecord{
        public DoctorNewRecord(){

        }
    }

    public static class DoctorDeleteRecord{
        public DoctorDeleteRecord(){

        }
    }

    public static class CloseDragAndDropTooltip{
        public CloseDragAndDropTooltip(){

        }
    }
}

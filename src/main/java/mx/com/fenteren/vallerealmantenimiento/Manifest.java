package mx.com.fenteren.vallerealmantenimiento;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Package-scoped permission name for cloud-to-device messages. This file is generated.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="mx.com.fenteren.vallerealmantenimiento.permission.C2D_MESSAGE";
    }
}

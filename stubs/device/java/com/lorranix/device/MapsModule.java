package com.lorranix.device;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zze;
import com.google.android.gms.maps.internal.zzl;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps module of Google Play services on the device: on a phone, Play services
 * carries the code that draws Google Maps, which the served maps library loads by name
 * (com.google.android.gms.maps.internal.CreatorImpl, in stubs/device). Nothing is drawn here: a
 * map is a blank view that keeps what the app puts on it (markers, shapes) and a camera, a
 * rectangle of the earth laid evenly over the view (its projection). A drag across the view moves
 * the camera; the map's first showing and each camera move are told to the app's camera listener
 * on the main thread, as a map does. A tap on a marker is told to the app's marker listener (which
 * may show its info window: the view the app's info window adapter gives, standing above the
 * marker); a tap on that window to its info window listener. Street view shows nothing. Tests read
 * the map through shown().
 * The library's parts are its interfaces, answered through java.lang.reflect.Proxy: what is not
 * answered here returns nothing (0, false, null, or a part that does nothing).
 */
public final class MapsModule {

    private static final Object NONE = new Object();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static StandInMap shown;

    private MapsModule() {
    }

    /** The module's creator, as Play services hands it to the maps library. */
    public static zze creator() {
        return part(zze.class, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            if (type == IMapFragmentDelegate.class) {
                return new StandInMap().fragment();
            } else if (type == ICameraUpdateFactoryDelegate.class) {
                return part(type, (p, m, a) -> ObjectWrapper.wrap(new Object[] {m.getName(), a}));
            } else if (type == com.google.android.gms.internal.maps.zze.class) { // bitmap descriptors
                return part(type, (p, m, a) -> ObjectWrapper.wrap(a == null ? m.getName() : a[0]));
            } else if (type == IStreetViewPanoramaFragmentDelegate.class) {
                return part(type, (p, m, a) -> m.getName().equals("onCreateView") ? blank(a[0]) : NONE);
            }
            return NONE;
        });
    }

    /** The map shown last, or null. */
    public static StandInMap shown() {
        return shown;
    }

    /** One map: its view, what is on it, and its camera (north, south, east and west edges). */
    public static final class StandInMap {
        private final List<MarkerOptions> markers = new ArrayList<>();
        private final List<Object> shapes = new ArrayList<>();
        /** The library's side of each marker (its zzt), in the order of markers. */
        private final List<Object> markerParts = new ArrayList<>();
        private double north = 10, south = -10, east = 10, west = -10;
        private View view;
        private boolean told;
        private Object cameraListener;
        private Object markerListener;
        private Object infoWindowListener;
        private Object infoWindowAdapter;
        private Object infoWindowShown;
        private View infoWindow;
        private float lastX, lastY, downX, downY;
        private final IGoogleMapDelegate map = part(IGoogleMapDelegate.class, this::answerMap);

        /** The markers the app has put on the map, in order. */
        public List<MarkerOptions> markers() {
            return markers;
        }

        /** The polygons, polylines and circles the app has drawn on the map (their options). */
        public List<Object> shapes() {
            return shapes;
        }

        /** The info window shown (the app's view for it), or null. */
        public View infoWindow() {
            return infoWindowShown != null ? infoWindow : null;
        }

        /** Where a place stands on the map's view, in pixels. */
        public Point toScreen(LatLng place) {
            return ObjectWrapper.unwrap((IObjectWrapper) answerProjection(null, projection("toScreenLocation"), new Object[] {place}));
        }

        /** The area the camera shows. */
        public LatLngBounds camera() {
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        IMapFragmentDelegate fragment() {
            return part(IMapFragmentDelegate.class, (proxy, method, args) -> {
                switch (method.getName()) {
                case "onCreateView":
                    IObjectWrapper wrapped = blank(args[0]);
                    view = ObjectWrapper.unwrap(wrapped);
                    view.setOnTouchListener(this::drag);
                    shown = this;
                    return wrapped;
                case "getMapAsync":
                    main.post(() -> {
                        try {
                            ((zzap) args[0]).zza(map);
                        } catch (android.os.RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                case "getMap":
                    return map;
                case "isReady":
                    return true;
                default:
                    return NONE;
                }
            });
        }

        private Object answerMap(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            switch (name) {
            case "addMarker":
                markers.add((MarkerOptions) args[0]);
                markerParts.add(marker((MarkerOptions) args[0]));
                return markerParts.get(markerParts.size() - 1);
            case "addPolygon":
            case "addPolyline":
            case "addCircle":
                shapes.add(args[0]);
                return NONE;
            case "clear":
                markers.clear();
                markerParts.clear();
                shapes.clear();
                infoWindowShown = null;
                return null;
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                move((Object[]) ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                return null;
            case "getCameraPosition":
                return position();
            case "getProjection":
                return part(IProjectionDelegate.class, this::answerProjection);
            case "setOnMarkerClickListener":
                markerListener = args[0];
                return null;
            case "setOnInfoWindowClickListener":
                infoWindowListener = args[0];
                return null;
            case "setInfoWindowAdapter":
                infoWindowAdapter = args[0];
                return null;
            case "setOnCameraChangeListener":
                cameraListener = args[0];
                if (!told && args[0] != null) {
                    told = true; // the map's first showing
                    tellCamera();
                }
                return null;
            default:
                return NONE;
            }
        }

        private Object marker(MarkerOptions options) {
            return part(com.google.android.gms.internal.maps.zzt.class, (proxy, method, args) -> {
                switch (method.getName()) {
                case "getPosition":
                    return options.getPosition();
                case "getTitle":
                    return options.getTitle();
                case "getSnippet":
                    return options.getSnippet();
                case "isVisible":
                    return options.isVisible();
                case "getId":
                    return "m" + System.identityHashCode(proxy);
                case "remove":
                    markerParts.remove(markers.indexOf(options));
                    markers.remove(options);
                    return null;
                case "showInfoWindow":
                    showInfoWindow(proxy);
                    return null;
                case "hideInfoWindow":
                    infoWindowShown = null;
                    return null;
                case "isInfoWindowShown":
                    return infoWindowShown == proxy;
                case "zzj": // equals(other marker) and hashCode()
                    return args != null ? (Object) (args[0] == proxy) : (Object) System.identityHashCode(proxy);
                default:
                    return NONE;
                }
            });
        }

        private static Method projection(String name) {
            for (Method m : IProjectionDelegate.class.getMethods()) {
                if (m.getName().equals(name)) {
                    return m;
                }
            }
            throw new IllegalArgumentException(name);
        }

        private Object answerProjection(Object proxy, Method method, Object[] args) {
            double w = Math.max(1, view.getWidth());
            double h = Math.max(1, view.getHeight());
            switch (method.getName()) {
            case "fromScreenLocation":
                Point p = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return new LatLng(north - p.y * (north - south) / h, west + p.x * (east - west) / w);
            case "toScreenLocation":
                LatLng l = (LatLng) args[0];
                return ObjectWrapper.wrap(new Point((int) Math.round((l.longitude - west) * w / (east - west)),
                        (int) Math.round((north - l.latitude) * h / (north - south))));
            case "getVisibleRegion":
                LatLngBounds b = camera();
                return new VisibleRegion(b.southwest, new LatLng(south, east), new LatLng(north, west), b.northeast, b);
            default:
                return NONE;
            }
        }

        /** A camera update (CameraUpdateFactory's: its name and arguments) applied to the camera. */
        private void move(Object[] update) {
            String name = (String) update[0];
            Object[] args = (Object[]) update[1];
            double latSpan = north - south, lonSpan = east - west;
            if (name.startsWith("newLatLngBounds")) {
                LatLngBounds b = (LatLngBounds) args[0];
                north = b.northeast.latitude;
                south = b.southwest.latitude;
                east = b.northeast.longitude;
                west = b.southwest.longitude;
                if (north - south < 1e-4) {
                    north += 0.005;
                    south -= 0.005;
                }
                if (east - west < 1e-4) {
                    east += 0.005;
                    west -= 0.005;
                }
            } else if (name.startsWith("newLatLng") || name.equals("newCameraPosition")) {
                LatLng c = args[0] instanceof CameraPosition ? ((CameraPosition) args[0]).target : (LatLng) args[0];
                north = c.latitude + latSpan / 2;
                south = c.latitude - latSpan / 2;
                east = c.longitude + lonSpan / 2;
                west = c.longitude - lonSpan / 2;
            } else {
                return;
            }
            tellCamera();
        }

        /** The app's view for the marker's info window (its adapter's window, else its contents). */
        private void showInfoWindow(Object marker) {
            infoWindowShown = marker;
            infoWindow = null;
            if (infoWindowAdapter != null) {
                try {
                    com.google.android.gms.maps.internal.zzh adapter = (com.google.android.gms.maps.internal.zzh) infoWindowAdapter;
                    com.google.android.gms.internal.maps.zzt part = (com.google.android.gms.internal.maps.zzt) marker;
                    infoWindow = ObjectWrapper.unwrap(adapter.zzh(part)); // getInfoWindow
                    if (infoWindow == null) {
                        infoWindow = ObjectWrapper.unwrap(adapter.zzi(part)); // getInfoContents
                    }
                } catch (android.os.RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (infoWindow != null) {
                infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
            }
        }

        /** A tap: on the info window shown, on a marker (within 24 px), or on the map, which closes the window. */
        private void tap(float x, float y) throws android.os.RemoteException {
            if (infoWindowShown != null && infoWindow != null) {
                Point p = toScreen(markers.get(markerParts.indexOf(infoWindowShown)).getPosition());
                if (Math.abs(x - p.x) <= infoWindow.getWidth() / 2f && y <= p.y && y >= p.y - infoWindow.getHeight() - 35) {
                    if (infoWindowListener != null) {
                        ((com.google.android.gms.maps.internal.zzab) infoWindowListener).zze((com.google.android.gms.internal.maps.zzt) infoWindowShown);
                    }
                    return;
                }
            }
            for (int i = markers.size() - 1; i >= 0; i--) {
                Point p = toScreen(markers.get(i).getPosition());
                if (Math.hypot(x - p.x, y - p.y) <= 24) {
                    Object part = markerParts.get(i);
                    boolean handled = markerListener != null
                            && ((com.google.android.gms.maps.internal.zzar) markerListener).zza((com.google.android.gms.internal.maps.zzt) part);
                    if (!handled) {
                        showInfoWindow(part);
                    }
                    return;
                }
            }
            infoWindowShown = null;
        }

        /**
         * A finger dragging the map moves the camera with it; lifting it settles the camera. Put
         * down and lifted in place, it taps.
         */
        private boolean drag(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP && Math.hypot(event.getX() - downX, event.getY() - downY) < 8) {
                try {
                    tap(event.getX(), event.getY());
                } catch (android.os.RemoteException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                double dLat = (event.getY() - lastY) * (north - south) / Math.max(1, v.getHeight());
                double dLon = (event.getX() - lastX) * (east - west) / Math.max(1, v.getWidth());
                north += dLat;
                south += dLat;
                east -= dLon;
                west -= dLon;
            }
            lastX = event.getX();
            lastY = event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                tellCamera();
            }
            return true;
        }

        private CameraPosition position() {
            float zoom = (float) (Math.log(360 / (east - west)) / Math.log(2));
            return new CameraPosition(new LatLng((north + south) / 2, (east + west) / 2), zoom, 0, 0);
        }

        /** Tells the camera listener of the moment the camera, as it is then. */
        private void tellCamera() {
            main.post(() -> {
                if (cameraListener != null) {
                    try {
                        ((zzl) cameraListener).onCameraChange(position());
                    } catch (android.os.RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
    }

    /** A blank view on the inflater's (wrapped) context, wrapped, as a map or panorama shows here. */
    private static IObjectWrapper blank(Object wrappedInflater) {
        LayoutInflater inflater = ObjectWrapper.unwrap((IObjectWrapper) wrappedInflater);
        return ObjectWrapper.wrap(new View(inflater.getContext()));
    }

    /** A part of the module: the interface answered by answer, else with nothing. */
    @SuppressWarnings("unchecked")
    private static <T> T part(Class<T> type, InvocationHandler answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
            case "equals":
                if (method.getDeclaringClass() == Object.class) {
                    return proxy == args[0];
                }
                break;
            case "hashCode":
                if (method.getDeclaringClass() == Object.class) {
                    return System.identityHashCode(proxy);
                }
                break;
            case "toString":
                if (method.getDeclaringClass() == Object.class) {
                    return "stand-in " + type.getSimpleName();
                }
                break;
            default:
            }
            Object answered = answer.invoke(proxy, method, args);
            return answered != NONE ? answered : nothing(method.getReturnType());
        });
    }

    private static Object nothing(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        } else if (type == long.class) {
            return 0L;
        } else if (type == double.class) {
            return 0d;
        } else if (type == IObjectWrapper.class) {
            return ObjectWrapper.wrap(null);
        } else if (type.isInterface() && android.os.IInterface.class.isAssignableFrom(type)) {
            return part(type, (p, m, a) -> NONE);
        }
        return null;
    }
}

// Stand-in for React Native's ViewManager (react-android): only named by ReactPackage; this project
// has no native views, so the host never creates any.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>

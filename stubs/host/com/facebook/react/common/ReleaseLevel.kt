// Stand-in for React Native's ReleaseLevel (react-android): which feature-flag set the new
// architecture loads with.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }

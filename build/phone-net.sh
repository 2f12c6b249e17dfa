#!/usr/bin/env bash
# PhoneServer serves on a site-local IPv4 address of an up, non-loopback interface. Machines without
# one get it here: a veth pair whose host end has 192.168.77.1/32 and whose peer sits in a network
# namespace of its own, both ends up. Tests reach PhoneServer through 127.0.0.1 only. Needs root.
set -euo pipefail
ip link show dr-phone >/dev/null 2>&1 && exit 0
ip netns add dr-phone-ns 2>/dev/null || true
ip link add dr-phone type veth peer name dr-phone-peer
ip link set dr-phone-peer netns dr-phone-ns
ip addr add 192.168.77.1/32 dev dr-phone
ip link set dr-phone up
ip netns exec dr-phone-ns ip link set dr-phone-peer up

#!/usr/bin/env bash
# Puts the plain stand-ins of the appliance's own files and programs in place under /opt/dralevan.
set -e

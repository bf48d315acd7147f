package com.welnera.comm.utils

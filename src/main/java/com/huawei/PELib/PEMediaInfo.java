package com.huawei.PELib;

// Named only by natives of PowerEngine that nothing calls.
public class PEMediaInfo
{
}
